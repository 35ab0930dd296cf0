/*
 * Grid panel for ambiguous KIR raw data. Cells are normalised by convertCell and checked one by
 * one through parent.isValid, and the whole file passes only with at least MIN_SIZE multi-field
 * lines. The menu toggles are static, so every instance shares them. autoFix always converts CSV
 * first and applies autoCorrect only while doAutoCorrect is set. The panel is required only when
 * TEST_MODE is off and MainPanel.ambiguousKIR is set.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * GUI component for specifying Raw Data for KIR
 */
public class RawDataKIR extends GridPanel {

	public static final String unknown = "UNKNOWN";
	public static final String newAllele = "*NEW*";
	private static final long serialVersionUID = -374482375392246168L;
	private static int MIN_SIZE = 20;

	int autoFixResult = 0;
	int numErrors;
	JFrame parentFrame;

	static boolean removeErrors = false;

	/**
	 * Toggle automatic removal of invalid alleles
	 */
	static public void removeErrorsSelected() {
		// Each call flips the flag, so two calls restore the earlier state; the dialog reports the
		// new state.
		removeErrors = !removeErrors;
		if (removeErrors) {
			JOptionPane.showMessageDialog(null, "Automatic removal of invalid alleles is enabled");
		} else {
			JOptionPane.showMessageDialog(null, "Automatic alleles removal is Not enabled");
		}
	}

	static public void autoCorrectSelected() {
		doAutoCorrect = !doAutoCorrect;
		if (doAutoCorrect) {
			JOptionPane.showMessageDialog(null, "Automatic removal of invalid lines is enabled");
		} else {
			JOptionPane.showMessageDialog(null, "Automatic removal is Not enabled");
		}
	}

	static public void trimSelected(int val) {
		if (val == 0) {
			JOptionPane.showMessageDialog(null, "Column trim disabled");
		} else {

			JOptionPane.showMessageDialog(null, "Trim to " + val + " data columns");
		}

		// Only stored here; 0 means trimming is off.
		doAutoCorrectTrim = val;
	}

	static int doAutoCorrectTrim = 0;
	static public boolean doAutoCorrect = false;

	@Override
	List<String> autoFix(List<String> lines, boolean addedIDColumn) {
		List<String> newList = convertCSV(lines);
		if (doAutoCorrect) {
			newList = autoCorrect(newList, addedIDColumn);
		}

		return newList;
	}

	/**
	 * Returns the given list unchanged, so enabling auto-correct currently has no effect beyond
	 * the CSV conversion.
	 */
	List<String> autoCorrect(List<String> lines, boolean addedIDColumn) {
		return lines;
	}

	@Override
	public int switchTo() {
		// Without a loaded file the panel is reset and that result returned; otherwise 0.
		if (file == null) {
			return reset();
		}
		return 0;
	}

	/**
	 * Standard header for file
	 */
	String defaultHeader() {
		return "";

	}

	@Override
	public String getHelp() {
		if (rawData == null)
			return "Please load or create a new file";
		return "Please view and edit your data below. \nAny errors will be highlighted in red.";
	}

	@Override
	public String getTitleBar() {
		return "KIR Raw Data with ambiguities ";
	}

	public RawDataKIR(MainPanel p, int id) {
		super(p, id);
	}

	String convertWord(String cell, int fv, int column) {
		return cell;
	}

	@Override
	String convertCell(String text, int fv, int column) {
		// Columns before firstDataColumn keep their raw text; column 0 is only trimmed.
		if (column < firstDataColumn)
			return text;
		String cellText = text.trim();
		if (column == 0)
			return cellText;
		if (cellText.length() < 1)
			return cellText;
		if (cellText.equals("****"))
			return "";
		// Cells marking a new allele are returned untouched, so their asterisks and spacing
		// survive the separator rewriting below.
		if (cellText.contains(newAllele))
			return cellText;

		if (cellText.toLowerCase().trim().equals("untyped"))
			return "untyped";

		// Line breaks and spaces all become "/" separators, so "A\nB C" becomes "A/B/C".
		cellText = cellText.replaceAll("\n", "/");
		cellText = cellText.replaceAll("\r", "/");
		cellText = cellText.replaceAll(" ", "/");

		cellText = cellText.replaceAll("//", "/");

		return cellText;
	}

	/**
	 * Validity version of a cell; the first column is always valid
	 * 
	 * @param text
	 *            , original text in cell
	 * @param column
	 *            , to check
	 * @return the version reported by the allele validation
	 */
	@Override
	int cellVersion(String text, int column) {
		// Identifier and leading columns always count as valid; data cells are judged by
		// parent.isValid on the raw, untrimmed text.
		if (column == 0 || column < firstDataColumn)
			return Integer.MAX_VALUE;
		return parent.isValid(text);
	}

	@Override
	String errorString(String text, int column) {
		return "";
	}

	/**
	 * Specific file checks
	 */
	@Override
	int checkFileType(List<String> allLines) {
		return 0;
	}

	@Override
	String[] defaultHeader(List<String> allText) {

		return null;
	}

	protected String getDefaultFile() {
		return "/files/rawdatakir.txt";
	}

	@Override
	int checkWholeFile(List<String> allLines, boolean addIdNum) {
		int lineNo = 0;
		for (String line : allLines) {
			// A line counts only if it splits into more than one tab field. With 19 such lines the
			// check adds the error and returns 0.
			if (line.split("\t").length > 1)
				lineNo++;
		}

		if (lineNo < MIN_SIZE) {
			warnings.add("Error: The population must contain at least " + MIN_SIZE + " individuals to be considered for inclusion in the Allele Frequencies Net Database");
			return 0;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isRequired() {
		if (AFNDTool.TEST_MODE)
			return false;

		if (!MainPanel.ambiguousKIR)
			return false;
		return true;
	}

	/**
	 * Check for untyped data
	 * 
	 * @param allLines
	 * @param colOffset
	 *            first column to look at
	 * @return 0 if any line has no data from colOffset on
	 */
	int checkForUntyped(List<String> allLines, int colOffset) {
		// Each line first adds one error, which is removed if any cell from colOffset on has more
		// than one character. For example, with colOffset 1 the line "ID\tA" stays an error
		// because "A" is a single character.
		int errors = 0;
		int row = 0;
		for (String line : allLines) {
			row++;
			// Scanning stops once more than 50 lines have failed.
			if (errors > 50)
				break;
			String cells[] = line.split("\t");
			errors++;
			for (int c = 0; c < cells.length; c++) {
				if (colOffset <= c && cells[c].length() > 1) {
					errors--;
					break;
				}
			}
		}
		if (errors > 0)
			return 0;
		return Integer.MAX_VALUE;
	}

}
