package uk.ac.pelvovel.iib.afndtools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * GUI component for controlling the input of Haplotype Frequencies
 */
public class HaplotypeData extends GridPanel {

	private static final long serialVersionUID = -3899801692630288205L;
	private final String separator = "-";
	/**
	 * Shared by every instance; checkFileType sets it and convertCell multiplies frequency cells
	 * by it, so proportions are shown as percentages.
	 */
	private static double scale = 1.0;

	@Override
	public String getHelp() {
		if (rawData == null)
			return "Please load or create a new file";
		return "Please view and edit your Haplotype data below. \nAny errors will be highlighted in red.";
	}

	@Override
	public String getTitleBar() {
		return "Haplotype Frequencies";
	}

	public HaplotypeData(MainPanel p, int id) {
		super(p, id);
	}

	@Override
	String[] defaultHeader(List<String> allText) {
		String header[] = { "Haplotype", "Frequency" };
		return header;
	}

	@Override
	String convertCell(String text, int fv, int column) {
		String cell = text.trim().toUpperCase();

		if (cell.length() < 1)
			return cell;
		// A comma decimal separator becomes a dot so Double.parseDouble accepts it, e.g. "0,25"
		// becomes "0.25".
		if (column > 0)
			cell = cell.replaceAll(",", ".");

		String out = "";
		if (column > 0) {
			// text is frequency value
			if (scale > 1.0) {
				double val = 0.0;
				try {
					int length = cell.length();
					val = Double.parseDouble(cell) * scale;
					cell = String.format("%." + length + "f", val);
					val = Double.parseDouble(cell);
					cell = "" + val;
				} catch (Exception e) {
				}
			}
			return cell;
		}

		// Spaces around a separator belong to neither allele.
		String words[] = cell.split("\\s*" + separator + "\\s*");

		for (String word : words) {
			// Empty pieces from doubled separators are dropped, as are pieces holding only the
			// prefix.
			if (word.length() > 0 && !word.equals(prefix)) {
				String newWord = word;
				if (!newWord.startsWith(longPrefix))
					newWord = longPrefix + word;
				// This check runs on the result of the longPrefix step, so prefix + word replaces
				// it only when that form still does not start with prefix.
				if (!newWord.startsWith(prefix))
					newWord = prefix + word;

				if (out.length() > 0)
					out += separator;
				out += newWord;
			}
		}
		return out;
	}

	@Override
	/**
	 * check for valid content 
	 */
	int cellVersion(String text, int column) {
		String cell = text.trim().toUpperCase();

		if (column == 0) {
			// An empty haplotype cell is accepted. Otherwise the cell gets the lowest version
			// among its alleles.
			if (cell.length() == 0)
				return Integer.MAX_VALUE;

			String words[] = cell.split(separator);
			int best = Integer.MAX_VALUE;

			Set<String> loci = new HashSet<String>();
			for (int i = 0; i < words.length; i++) {
				String word = words[i];
				int starPos = word.indexOf('*');
				if (starPos > 0)
					loci.add(word.substring(0, starPos));
				if (word.length() > 0)
					best = Math.min(parent.isValid(word), best);
			}
			return best;
		}
		// Columns 1 and 2 must be numeric, later columns must be empty, and empty cells always
		// pass.
		if (cell.length() > 0 && column > 2)
			return 0;

		if (cell.length() > 0) {
			try {
				Double.parseDouble(cell);
			} catch (NumberFormatException nme) {
				return 0;
			}
		}
		return Integer.MAX_VALUE;
	}

	@Override
	int checkFileType(List<String> allLines) {
		lastLines = allLines;

		// Reset first so a scale from a previously loaded file does not carry over.
		scale = 1.0;
		double sum = 0.0;
		for (String line : allLines) {
			String words[] = line.split("\t");
			double val = 0.0;
			// check that frequency is numeric
			try {
				// A line without a second field throws here and counts as 0.
				val = Double.parseDouble(words[1]);
			} catch (Exception e) {
			}
			sum += val;
		}

		// A total just above 1 still counts as proportions, allowing for rounding.
		if (sum > 0 && sum < 1.03) {
			warnings.add("Warning: Haplotype frequencies adjusted to be percentage");
			scale = 100;
		}
		return 0;
	}

	@Override
	String errorString(String text, int column) {
		return text;
	}

	@Override
	String getDefaultFile() {
		return "/files/haplotype.txt";
	}

	/**
	 * Caps the "not a valid haplotype" warnings at 50. Every such line still returns 0.
	 */
	int numErrors = 0;
	static List<String> lastLines;

	/**
	 * check that the first cell of each line is a haplotype, i.e. contains the separator
	 */
	int checkLine(String[] line, int maxColumn) {
		if (line.length == 0)
			return Integer.MAX_VALUE;
		if (line[0].trim().length() == 0)
			return Integer.MAX_VALUE;
		if (!line[0].contains(separator)) {
			// cannot be a haplotype unless contains -
			if (numErrors++ < 50)
				warnings.add("Error: " + line[0] + " is not a valid haplotype ");
			return 0;
		}

		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isRequired() {
		if (MetaData.polySelected.equals("KIR"))
			return false;
		if (AFNDTool.TEST_MODE)
			return false;
		if (Entry.locusCounts != null && Entry.locusCounts.keySet().size() == 1)
			return false;
		return true;
	}

	/**
	 * Round the input percentage up to the next multiple of 100 / (2*popSize)
	 */
	static double adjust(double input, int popSize) {
		// Rounds up to whole haplotype copies out of 2 * popSize. Example: 12.3 with popSize 50
		// gives ceil(12.3) = 13, then 13.0. A popSize of 0 gives NaN.
		int size = popSize * 2;
		int newVal = (int) Math.ceil(input * size / 100.0);
		return 100.0 * newVal / size;
	}

	/**
	 * Regenerate haplotype frequencies as percentages to match the session sample size
	 */
	public static List<String> amendFreq() {
		/* get the sample size of the session */
		int popSize = Entry.otherTabs.get(MainPanel.METADATA).getSamplesize();
		// Works on the lines last stored by checkFileType or checkWholeFile. Every numeric field
		// is adjusted, and each rewritten line ends with a tab.
		List<String> allLines = lastLines;
		List<String> newLines = new LinkedList<String>();

		/* for each line of the file */
		double total1 = 0.0, total = 0.0;
		for (String line : allLines) {
			String newLine = "";
			String words[] = line.split("\t");
			if (words.length >= 2) {
				/* re-write the data after adjusting to the correct precision */
				for (String word : words) {
					try {
						double val = Double.parseDouble(word);
						total1 += val;
						val = adjust(val, popSize);
						total += val;
						newLine += val + "\t";
					} catch (Exception e) {
						/* not a number so do not convert */
						newLine += word + "\t";
					}
				}
				newLines.add(newLine);
			} else
				newLines.add(line);
		}
		return newLines;
	}

	/**
	 * Total up the sum of the frequency of a haplotype
	 * 
	 * @param allLines
	 * @return Sum of the haplotype frequencies
	 */
	double getSum(List<String> allLines) {
		double sum = 0.0;
		numErrors = 0;
		Set<String> types = new TreeSet<String>();
		for (String line : allLines) {
			String words[] = line.split("\t");
			if (words.length >= 2) {
				// Loci of one haplotype are concatenated, e.g. "A*01-B*08" gives "AB". The sum is
				// divided by the number of distinct combinations, so two haplotype sets each
				// summing to 1 give 1.
				String alleles[] = words[0].split(separator);
				String locus = "";
				for (String allele : alleles) {
					int start = allele.indexOf('*');
					if (start > -1)
						locus += allele.substring(0, start);
				}
				types.add(locus);

				double val = 0.0;
				// check that frequency is numeric
				try {
					val = Double.parseDouble(words[1]);
				} catch (Exception e) {
				}
				sum += val;
			}
		}

		if (types.size() > 0)
			sum = sum / types.size();
		return sum;
	}

	@Override
	/**
	 * Initially check the whole file in terms of :
	 *  <UL>
	 * <LI>If the frequencies are percentage or proportion (use the sample size if present to verify)
	 * <LI>If frequencies below a certain level and thus significantly less than one haplotype should be discarded <BR>
	 * LIMIT used is 1 / (sampleSize * 4), or 100 / (sampleSize * 4) for percentages
	 * <LI>If the frequencies sum to between 90 and 101%
	 */
	int checkWholeFile(List<String> allLines, boolean addIdColumn) {

		boolean smallFrequencyFound = false;
		double smallFrequencyValue = 0.0;
		lastLines = allLines;
		try {
			// if have population size then check for frequencies much smaller
			// than sample size
			int count = Entry.otherTabs.get(MainPanel.METADATA).getSamplesize();
			if (count > 0)
				smallFrequencyValue = 1.0 / (count * 4);

			double gsum = getSum(allLines);
			// Example with sample size 50: the threshold is 1/200 = 0.005, or 0.5 for percentages.
			if (count > 0 && gsum > 1.10) {
				// assume percentage
				smallFrequencyValue = 100.0 / (count * 4);
			}
		} catch (Exception e) {
		}

		double sum = 0.0;
		numErrors = 0;
		Set<String> types = new TreeSet<String>();
		for (String line : allLines) {
			String words[] = line.split("\t");
			if (words.length >= 2) {
				String alleles[] = words[0].split(separator);
				String locus = "";
				for (String allele : alleles) {
					int start = allele.indexOf('*');
					if (start > -1)
						locus += allele.substring(0, start);
				}
				types.add(locus);

				double val = 0.0;
				// check that frequency is numeric
				try {
					val = Double.parseDouble(words[1]);
					if (val < smallFrequencyValue)
						smallFrequencyFound = true;
				} catch (Exception e) {
				}
				System.err.println(locus + " , " + val);

				if (val >= smallFrequencyValue)
					sum += val;
			}
		}

		if (types.size() > 0)
			sum = sum / types.size();

		String smallString = String.format("%.6f", smallFrequencyValue);
		if (smallFrequencyFound)
			warnings.add("Warning: Haplotype frequencies below " + smallString + " will be ignored as they represent significantly less than one haplotype");

		// Formatted before conversion, so messages show the sum as given in the file.
		String sumS = String.format("%.3f", sum);
		// A sum below 1.1 is taken as proportions and converted to percent for the 90-101 range
		// check.
		if (sum < 1.1)
			sum *= 100.0;
		if (sum < 90 || sum > 101) {
			warnings.add("Error: Haplotype frequencies sum to " + sumS + " (should be 90-100%)");
			return 0;
		}
		if (sum < 98)
			warnings.add("Warning: Haplotype frequencies sum to " + sumS + " (should be closer to 100%)");

		return Integer.MAX_VALUE;
	}
}
