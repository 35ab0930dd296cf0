/*
 * Grid page that checks and normalises allele frequency tables. Column 0 holds allele names;
 * columns 1 and 2 hold, in either order, allele frequencies (0 to 1) and percentages of
 * individuals (0 to 100). The static allelePos and phenoPos record which column is which, are
 * shared by every instance, and are set by checkHeader, defaultHeader and checkSums. cellVersion,
 * autoFix and checkWholeFile read them, so a header or sum check must run before cells are judged.
 * Cells are normalised by convertCell, then checked one at a time by cellVersion and checkLine and
 * per locus by checkWholeFile, with 0 flagging a problem and Integer.MAX_VALUE meaning acceptable.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FrequencyData extends GridPanel {
	private static final long serialVersionUID = -7883355149094180346L;

	@Override
	public String getTitleBar() {
		return "Allele Frequencies";
	}

	public FrequencyData(MainPanel p, int id) {
		super(p, id);
	}

	@Override
	public String getHelp() {
		if (rawData == null) {
			return ("Please load or create a new file");
		}
			return ("Please view and edit your frequency data below. \nAny errors will be highlighted in red.");
	}
	static public int allelePos = 2;
	static public int phenoPos = 1;
	public static int namePos = 0;
	@Override
	String[] defaultHeader(List<String> allText) {
		final String[] header = { "Allele", "Allele Frequency", "% indviduals" };
		final String[] header2 = { "Allele", "% individuals", "Allele Frequency" };
		if (MetaData.polySelected.equals("KIR")) {
			allelePos = 2;
			phenoPos = 1;
			return header2;
		}
		checkSums(allText);
		if (phenoPos == 2) {
			return header;
		} else {
			return header2;
		}
	}

	@Override
	public String convertCell(String text, int fv, int column) {
		// Column 0 goes through nmdpConvert and gets the required prefixes added with a warning;
		// numeric columns only have decimal commas turned to points, so "0,25" becomes "0.25".
		String s = text.trim().toUpperCase();

		if (column > 0) {
			s = s.replaceAll(",", ".");
		}
		if (column == 0 && s.length() > 0) {
			s = parent.nmdpConvert(s, "");
		}
		if (s.length() < 1) {
			return s;
		}
		if (s.startsWith("HLA-")) {
			s = s.substring("HLA-".length());
		}
		if (s.startsWith("-")) {
			s = s.substring(1);
		}
		if (column == 0) {
			if (!s.startsWith(longPrefix)) {
				s = longPrefix + s;
				warnings.add("Warning: Prefix " + longPrefix + " expected in data");
			}
			if (!s.startsWith(prefix)) {
				s = prefix + s;
				warnings.add("Warning: Prefix " + longPrefix + " expected in data");
			}
		}
		final String[] parts = s.split("\\*");
		// split drops a trailing empty part, so "A*" is left alone, while "A*2" has a
		// single-character field and becomes "A*02".
		if (parts.length > 1 && parts[1].length() < 2) {
			// Special case to ensure the leading zeros appear on alleles
			s = parts[0] + "*0" + parts[1];
		}
		return s;
	}

	@Override
	public int cellVersion(String text, int column) {
		final String cell = text.trim();
		if (column == 0) {
			if (cell.length() == 0) {
				return Integer.MAX_VALUE;
			}
			return parent.isValid(text);
		}
		if (column > 2) {
			return Integer.MAX_VALUE;
		}
		if (cell.length() > 0) {
			Double d = 0.0;
			try {
				d = Double.parseDouble(text);
			} catch (final NumberFormatException nme) {
				return 0;
			}
			if (column == allelePos && (d < 0 || d > 1)) {
				return 0;
			}
			if (column == phenoPos && (d < 0 || d > 100)) {
				return 0;
			}
		} else {
			return Integer.MAX_VALUE;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public int checkFileType(List<String> allLines) {
		return 0;
	}

	@Override
	public String errorString(String in, int column) {
		return in;
	}

	@Override
	public String getDefaultFile() {
		if (MetaData.polySelected.equals("KIR")) {
			return "/files/frequencykir.txt";
		} else {
			return "/files/frequency.txt";
		}
	}


	/**
	 * -1 while the confirm dialog is pending, 0 for No, 1 for any other answer; volatile because
	 * the event thread writes it while autoFix polls it.
	 */
	volatile int autoFixResult = -1;

	/**
	 * Check the sums of the numbers and work out which column holds the phenotype frequencies
	 * @param lines
	 * @return true if the phenotype column appears to need converting to a percentage
	 */
	boolean checkSums(List<String> lines) {
		// Sums are averaged over distinct locus names, so two loci whose column 1 values total 2.0
		// give sum1 = 1.0, the per-locus figure the thresholds below expect.
		double sum1 = 0;
		double sum2 = 0;
		final boolean KIR = MetaData.polySelected.equals("KIR");
		Set<String> locii=new TreeSet<String>();
		for (final String s : lines) {
			final String words[] = s.split("\t");
			if (words.length < 1) {
				continue;
			}
			final String allele[] = words[0].split("\\*");
			// Lines with no allele name, such as a header or a blank line, name no locus.
			if (allele.length < 2) {
				continue;
			}
			final String locus = allele[0];
			locii.add(locus);
			try {
				// A two-column line adds to sum1, then throws on words[2].
				sum1 += Double.parseDouble(words[1]);
				if (words.length > 1) {
					sum2 += Double.parseDouble(words[2]);
				}
			} catch (final Exception e) {
			}
		}
		if (locii.size()<1) { // Avoid divide by zero
			return false;
		} else {
			sum1/=locii.size();
			sum2/=locii.size();
		}
		if (!KIR && sum2 == 0) {
			// No information to determine probable phenotype freq column
			allelePos = 1;
			phenoPos = 2;
			return false;
		}
		// An average above 2.5 means percentages are already present, so no conversion is offered;
		// the columns are swapped only when the other column averages over 100.
		if (sum1 > 2.5 || sum2 > 2.5) {
			// Clear flip
			if (phenoPos == 1) {
				if (sum2 > 100) {
					// reverse
					phenoPos=2;
					allelePos=1;
				}
			} else {
				if (sum1 > 100) {
					// reverse
					phenoPos=1;
					allelePos=2;
				} 
			}
			return false;
		}
		// Otherwise we still don't know... set allelePos at whatever is biggest
		if (phenoPos == 1) {
			if (sum1 * 3 / 2 < sum2) {
				phenoPos = 2;
				allelePos = 1;
			}
		} else {
			if (sum2 * 3 / 2 < sum1) {
				phenoPos = 1;
				allelePos = 2;
			}
		}
		return true;
	}

	@Override
	List<String> autoFix(List<String> lines, boolean addedIDColumn) {
		lines = convertCSV(lines);
		if (!checkSums(lines)) {
			return lines;
		}
		final int showColumn = phenoPos;
		// The dialog is queued on the event thread while this thread polls every 50 ms, so autoFix
		// must run off the event thread or the queued dialog could never run.
		final JFrame parentFrame = (JFrame) SwingUtilities.getRoot(this);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int dialogResult = JOptionPane
						.showConfirmDialog(
								parentFrame,
								"Phenotype frequency data should be a percentage (between 0 & 100). \nWould you like to automatically convert the data in column "
										+ showColumn + " to a percentage?", "Warning",
								JOptionPane.YES_NO_OPTION);
				// Closing the dialog without choosing returns neither Yes nor No, so it counts as
				// Yes and the data is converted.
				if (dialogResult == JOptionPane.NO_OPTION) {
					autoFixResult = 0;
				} else {
					autoFixResult = 1;
				}
			}
		};

		autoFixResult = -1;
		SwingUtilities.invokeLater(r);
		while (autoFixResult < 0) {
			try {
				Thread.sleep(50);
			} catch (final Exception e) {
			}
		}

		if (autoFixResult == 0) {
			return lines;
		}
		final List<String> newList = new LinkedList<String>();
		for (final String line : lines) {
			final String words[] = line.split("\t");
			// Column by column
			try {
				Double newVal = Double.parseDouble(words[phenoPos]) * 100;
				words[phenoPos] = "" + newVal;
			} catch (final Exception e) {
			}
			String newLine = words[0];
			for (int i = 1; i < words.length; i++) {
				newLine += "\t" + words[i];
			}
			newList.add(newLine);
		}
		return newList;

	}

	@Override
	int checkLine(String[] line, int maxColumn) {
		if (line.length == 0) {
			return Integer.MAX_VALUE;
		}
		if (line[0].trim().length() == 0) {
			return Integer.MAX_VALUE;
		}
		for (int i = 1; i < Math.min(line.length, maxColumn); i++) {
			if (line[i].trim().length() == 0) {
				return 0;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	@Override
	public void checkHeader(String[] header) {
		allelePos = 2;
		phenoPos = 1;
		// A second header starting with "allele" means column 1 holds allele frequencies; anything
		// else keeps the percentage column first.
		if (header[1].toLowerCase().startsWith("allele")) {
			allelePos = 1;
			phenoPos = 2;
		}
	}

	/*
	* Check allele frequencies sum to 1 and phenotype frequencies to 100-200% per locus */
	@Override
	int checkWholeFile(List<String> allLines, boolean addIdColumn) {
		if (MetaData.polySelected.equals("KIR")) {
			return Integer.MAX_VALUE;
		}
		// Keyed by the text before '*', so all alleles of one locus add into one total; a missing
		// or non-numeric cell adds 0.
		final Map<String, Double> totals = new HashMap<String, Double>();
		final Map<String, Double> phenoTotals = new HashMap<String, Double>();
		// sum the totals and add if they're on the same locus
		for (final String line : allLines) {
			final String words[] = line.split("\t");
			if (words.length >= 2) {
				final int pos = words[0].indexOf("*");
				if (pos < 0) {
					continue;
				}
				final String part = words[0].substring(0, pos);

				double val = 0;
				try {
					val = Double.parseDouble(words[allelePos]);
				} catch (final Exception e) {
				}
				if (totals.containsKey(part)) {
					val += totals.get(part);
				}
				totals.put(part, val);

				val = 0;
				try {
					val = Double.parseDouble(words[phenoPos]);
				} catch (final Exception e) {
				}
				if (phenoTotals.containsKey(part)) {
					val += phenoTotals.get(part);
				}
				phenoTotals.put(part, val);

			}
		}
		// Now check all locii add up to perfect
		int retVal = Integer.MAX_VALUE;
		// HashMap order is unspecified, so loci are checked, and their warnings added, in no fixed
		// order.
		for (final Map.Entry<String, Double> entry : totals.entrySet()) {
			final String key = entry.getKey();
			double val = entry.getValue();
			String sum;
			// Allele sums below 0.9 or above 1.01 are errors, while 0.9 up to 0.99 is only warned:
			// 0.95 warns, 0.85 fails.
			if (val > 1.01 || val < 0.9) {
				sum = String.format("%.3f", val);
				warnings.add("Error: locus " + key + " allele frequencies sum to " + sum + " (should be 1.000 +/- 1%)");
				retVal = 0;
			}
			if (retVal != 0 && (val < 0.99 || val > 1.01)) {
				// just a warning
				sum = String.format("%.3f", val);
				warnings.add("Warning: locus " + key + " allele frequencies sum to " + sum + " (should be 1.000)");
			}
			// Now check the phenotypes
			val = 0;
			if (phenoTotals.containsKey(key)) {
				val = phenoTotals.get(key);
			}
			// A locus with no phenotype values is skipped rather than failed.
			if (val == 0) {
				continue;
			}
			if (val > 201 || val < 99) {
				sum = String.format("%.3f", val);
				warnings.add("Error: locus " + key + " phenotype frequencies sum to " + sum + " (should be 100-200%)");
				retVal = 0;
			}
			if (retVal != 0 && (val < 99 || val > 201)) {
				sum = String.format("%.3f", val);
				warnings.add("Warning: locus " + key + " phenotype frequencies sum to " + sum + " (should be 100-200%)");

			}
			// Too much homozygosity
			if (val < 161 && val >= 99) {
				sum = String.format("%.3f", val);
				warnings.add("Warning: locus " + key + " phenotype frequencies sum to " + sum + " which indicates unusually high homozygosity");
			}
		}
		return retVal;
	}
}
