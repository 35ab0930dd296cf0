package uk.ac.pelvovel.iib.afndtools;

import java.util.List;
import java.util.Vector;

/**
 * Tab for resolved raw data, required only when MainPanel.getResolved() is true outside test mode.
 */
public class RawDataResolved extends RawData {

	private static final long serialVersionUID = -374482375392246168L;

	@Override
	public boolean isRequired() {
		if (AFNDTool.TEST_MODE)
			return false;
		return MainPanel.getResolved();
	}

	public String getHelp() {
		if (rawData == null)
			return "Please load or create a new file";
		return "Please view and edit your data below. \nAny errors will be highlighted in red.";
	}

	public String getTitleBar() {
		return "Resolved Raw Data";
	}

	public RawDataResolved(MainPanel p, int id) {
		super(p, id);
	}

	int checkWholeFile(List<String> allLines) {
		// Any row with no data from column 0 on makes the file invalid.
		return checkForUntyped(allLines, 0);
	}

	/**
	 * Normalise a data cell, converting NMDP codes before word conversion
	 */
	String convertCell(String text, int fv, int column) {
		if (column < firstDataColumn)
			return text;
		String cellText = text.trim();
		if (column == 0)
			return cellText;
		if (cellText.length() < 1)
			return cellText;

		if (cellText.toLowerCase().trim().equals("untyped"))
			return "untyped";

		if (cellText.equals("****"))
			return "";

		if (cellText.contains("*NEW*"))
			return cellText;

		// NMDP codes are expanded with the column's prefix before convertWord, so the word
		// conversion sees the expanded alleles.
		cellText = parent.nmdpConvert(cellText, columnPrefix[column]);

		return convertWord(cellText, fv, column);
	}

	/**
	 * Check a data cell against the allele definitions and record error positions
	 * 
	 * @param text
	 *            , original text in cell
	 * @param column
	 *            , to check
	 * @return the lowest valid version found, 0 if invalid
	 */
	int cellVersion(String text, int column) {
		if (column == 0) {
			if (text.length() > 0)
				return Integer.MAX_VALUE;
			else
				return 0;
		}

		if (column < firstDataColumn)
			return Integer.MAX_VALUE;

		if (text.length() == 0)
			return 0;

		if (text.toLowerCase().equals("untyped"))
			return Integer.MAX_VALUE;

		// Replaced on each call. It holds (start, length) pairs of faulty text, and start is
		// always 0 here since the cell is checked as one word.
		cellErrors = new Vector<Integer>();
		int lowestVersion = Integer.MAX_VALUE;
		String allele = text.trim();
		String head = columnPrefix[column].toUpperCase();

		int pos = 0;
		String word = allele;
		if (word.length() > 0) {
			word = word.toUpperCase();
			int length = head.length();
			int version = Integer.MAX_VALUE;
			if (word.contains("*NEW*"))
				return Integer.MAX_VALUE;

			int start = longPrefix.length();
			// The text just after longPrefix must start with the column's prefix. A mismatch marks
			// the whole cell and counts an error.
			if (length > 1 && word.length() > length + start) {
				if (!head.substring(0, length).equals(word.substring(start, start + length))) {
					// error for specified allele group mismatch
					cellErrors.add(pos);
					cellErrors.add(word.length());
					errorCount++;
					version = 0;
				}
			}

			// isValid still runs so the lowest version wins.
			version = Math.min(version, parent.isValid(word));
			if (version == 0) {
				cellErrors.add(pos);
				cellErrors.add(word.length());
			}

			pos += word.length() + 1;
			lowestVersion = Math.min(version, lowestVersion);
		}
		return lowestVersion;

	}

	/**
	 * Generate the error string for a given data cell
	 * 
	 * @param text
	 * @param column
	 * @return error string
	 */
	String errorString(String text, int column) {
		String problem = "";
		String allele = text.trim();
		String head = header[column];

		// A non-empty first column never reports a problem.
		if (column == 0 && text.length() > 0)
			return problem;

		String word = allele;
		if (word.length() > 0) {
			int length = head.indexOf('_');
			int version = 0;
			int start = longPrefix.length();
			// As in cellVersion, the locus just after longPrefix must match the column's.
			if (length > 1 && word.length() > length + start
					&& !head.substring(0, length).toUpperCase().equals(word.substring(start, start + length).toUpperCase()))
				errorCount++;
			else
				version = parent.isValid(word);

			if (version == 0)
				problem += word + " ";
		}
		return problem;
	}

	@Override
	protected String getDefaultFile() {
		return "/files/rawdata.txt";
	}
}
