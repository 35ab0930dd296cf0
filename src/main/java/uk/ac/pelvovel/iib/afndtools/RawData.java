/*
 * Checks and repairs tab-separated genotype lines, one row per individual and one allele cell per
 * column, for a grid panel that highlights invalid cells. autoFix runs the repairs in a fixed
 * order: CSV conversion, copying a lone allele into its empty partner column, turning blank cells
 * into 'untyped', stripping 'NEW' suffixes, then optional line removal. Before a repair runs, its
 * method posts a Swing confirm dialog and the calling thread polls autoFixResult until the answer
 * arrives. checkForHomozygous fills fixBlanks and checkForBlankUntyped sets maxLength, so each
 * check must run just before its fix.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class RawData extends GridPanel {
    /**
     * Header name given to any column whose locus could not be read from the data; cellVersion
     * scores such columns as always valid.
     */
    public static final String unknown = "UNKNOWN";
    /**
     * Marker cell written by replaceNew when a cell holds nothing but the 'NEW' text; convertCell
     * and cellVersion pass it through unchecked.
     */
    public static final String newAllele = "*NEW*";
    private static final long serialVersionUID = -374482375392246168L;

    /**
     * Fewest lines checkWholeFile accepts before it adds a population-size error.
     */
    private static int MIN_SIZE = 20;

    /**
     * Answer slot shared with the dialog runnables: -1 while waiting, 0 for No, 1 for any other
     * choice.
     */
    int autoFixResult = 0;
    int numErrors;
    JFrame parentFrame;
    /**
     * Shared by all panels; when set, autoCorrect also drops lines holding a cell that cellVersion
     * scores as 0.
     */
    static boolean removeErrors = false;

    /**
     * Each call flips the flag and reports the new state in a dialog.
     */
    public static void removeErrorsSelected() {
	removeErrors = !removeErrors;
	if (removeErrors)
	    JOptionPane.showMessageDialog(null,
		    "Automatic removal of invalid alleles is enabled");
	else
	    JOptionPane.showMessageDialog(null,
		    "Automatic alleles removal is Not enabled");
    }

    
    /**
     * The panel is optional for KIR data and in test mode; otherwise it follows the main panel's
     * resolved setting.
     */
    @Override
	public boolean isRequired() {
	if (MetaData.polySelected.equals("KIR"))
	    return false;
	if (AFNDTool.TEST_MODE)
	    return false;
	return MainPanel.getResolved();
    }

    public static void autoCorrectSelected() {
	doAutoCorrect = !doAutoCorrect;
	if (doAutoCorrect)
	    JOptionPane.showMessageDialog(null,
		    "Automatic removal of invalid lines is enabled");
	else
	    JOptionPane.showMessageDialog(null,
		    "Automatic removal is Not enabled");

    }

    /**
     * A value of 0 turns trimming off; any other value is the number of data columns autoCorrect
     * keeps, not counting the ID.
     */
    public static void trimSelected(int val) {
	if (val == 0)
	    JOptionPane.showMessageDialog(null, "Column trim disabled");
	else
	    JOptionPane.showMessageDialog(null, "Trim to " + val
		    + " data columns");
	doAutoCorrectTrim = val;
    }

    static int doAutoCorrectTrim = 0;
    public static boolean doAutoCorrect = false;

    /**
     * Each step takes the previous step's output, so a repair the user declines passes its input
     * on unchanged.
     */
    @Override
    List<String> autoFix(List<String> lines, boolean addedIDColumn) {
	List<String> newList = convertCSV(lines);
	newList = autoFixHomozygous(newList, addedIDColumn);
	newList = autoFixBlankUntyped(newList, addedIDColumn);
	newList = autoFixNew(newList, addedIDColumn);
	if (doAutoCorrect)
	    newList = autoCorrect(newList, addedIDColumn);
	return newList;
    }

    /**
     * Returns only the lines that pass, possibly trimmed; the rejected lines are dropped without
     * any warning.
     */
    List<String> autoCorrect(List<String> lines, boolean addedIDColumn) {
	List<String> newList = new LinkedList<String>();
	int trimVal = doAutoCorrectTrim;
	// When the ID is part of the data, one more cell is kept. For example, a trim of 4 keeps the
	// ID plus four allele cells.
	if (!addedIDColumn)
	    trimVal++;
	int fileVersion = this.checkFileType(lines);
	for (String line : lines) {
	    boolean lineOk = true;
	    if (doAutoCorrectTrim > 0) {
		String cells[] = line.split("\t");
		line = "";
		for (int i = 0; i < Math.min(trimVal, cells.length); i++)
		    line += cells[i] + "\t";
	    }

	    // The trimmed line has a trailing tab, but split drops trailing empty strings, so no extra
	    // cell appears.
	    String cells[] = line.split("\t");
	    int i = 1;
	    if (!addedIDColumn)
		i = 0;
	    for (String cell : cells) {
		if (i == 0) {
		    i++;
		    continue;
		}
		String word = convertCell(cell, fileVersion, i);
		int version = cellVersion(word, i);
		int limit = 1000;
		if (doAutoCorrectTrim > 0)
		    limit = doAutoCorrectTrim;
		// Only cells within the trim limit can reject a line for their score; with no trim the
		// limit is 1000 columns.
		if (removeErrors && i > 0 && i <= limit && version == 0) {
		    lineOk = false;
		}
		i++;
		// These tests use the raw cell, not the converted word, so a 'NEW' suffix, a dot or an
		// 'XX' anywhere rejects the line.
		if (cell.toUpperCase().endsWith("NEW*"))
		    lineOk = false;
		else if (cell.toUpperCase().endsWith("NEW"))
		    lineOk = false;
		else if (cell.contains("."))
		    lineOk = false;
		else if (cell.contains("XX"))
		    lineOk = false;
	    }
	    if (lineOk)
		newList.add(line);
	}
	return newList;
    }

    /**
     * Asks whether to strip 'NEW' suffixes only when some cell ends in a letter other than that of
     * a NEW suffix; otherwise it strips them without asking.
     */
    List<String> autoFixNew(List<String> lines, boolean addedIDColumn) {
	int newAlleles = 0;
	int numNMDP = 0;
	for (String line : lines) {
	    String cells[] = line.split("\t");
	    for (String cell : cells) {
		cell = cell.trim();
		// Bit 16 flags any cell ending in 'NEW*', while the low 16 bits count cells ending in
		// plain 'NEW'.
		if (cell.toUpperCase().endsWith("NEW*"))
		    newAlleles |= 0x10000;
		if (cell.toUpperCase().endsWith("NEW")) {
		    newAlleles++;
		} else if (cell.length() > 1) {
		    char c = cell.charAt(cell.length() - 1);
		    if (Character.isLetter(c))
			numNMDP++;
		}

	    }
	}
	// Lines come back unchanged only when neither kind of NEW suffix was seen.
	if (newAlleles < 65536) {
	    if (newAlleles == 0)
		return lines;
	}
	final int numNew = newAlleles & 0xffff;
	Runnable r = new Runnable() {
	    public void run() {
		int dialogResult = JOptionPane
			.showConfirmDialog(
				parentFrame,
				"There are " + numNew + " alleles with the text 'New'."
					+ "\nIf these are not NMDP codes, they should be replaced with an ambiguous allele"
					+ "\nWould you like this to be attempted automatically?",
				"Warning", JOptionPane.YES_NO_OPTION);
		if (dialogResult == JOptionPane.NO_OPTION)
		    autoFixResult = 0;
		else
		    autoFixResult = 1;
	    }
	};
	parentFrame = (JFrame) javax.swing.SwingUtilities.getRoot(this);
	autoFixResult = -1;
	// With no other letter-ended cells there is nothing to confuse with a code, so the replacement
	// runs without asking.
	if (numNMDP == 0)
	    return replaceNew(lines);
	javax.swing.SwingUtilities.invokeLater(r);
	// Blocks until the dialog runnable on the Swing event thread stores 0 or 1.
	while (autoFixResult < 0) {
	    try {
		Thread.sleep(50);
	    } catch (Exception e) {
	    }
	}
	if (autoFixResult == 0)
	    return lines;
	else
	    return replaceNew(lines);
    }

    /**
     * Counts blanks first, so the file is read twice when the user agrees.
     */
    List<String> autoFixBlankUntyped(List<String> lines, boolean addedIDColumn) {
	int errors = checkForBlankUntyped(lines, addedIDColumn);
	if (errors == 0)
	    return lines;

	Runnable r = new Runnable() {
	    public void run() {
		int dialogResult = JOptionPane
			.showConfirmDialog(
				parentFrame,
				"There are "
					+ numErrors
					+ " blank locations."
					+ "\nWould you like these to be automatically converted to 'untyped' alleles?",
				"Warning", JOptionPane.YES_NO_OPTION);
		if (dialogResult == JOptionPane.NO_OPTION)
		    autoFixResult = 0;
		else
		    autoFixResult = 1;
	    }
	};
	// The runnable reads numErrors only once it runs, so the field is set before invokeLater.
	this.numErrors = errors;
	parentFrame = (JFrame) javax.swing.SwingUtilities.getRoot(this);
	autoFixResult = -1;
	javax.swing.SwingUtilities.invokeLater(r);
	while (autoFixResult < 0) {
	    try {
		Thread.sleep(50);
	    } catch (Exception e) {
	    }
	}
	if (autoFixResult == 0)
	    return lines;
	else
	    return fixBlankUntyped(lines, addedIDColumn);
    }

    /**
     * checkForHomozygous both counts the cases and records in fixBlanks what fixHomozygous will
     * copy.
     */
    List<String> autoFixHomozygous(List<String> lines, boolean addedIDColumn) {
	int errors = checkForHomozygous(lines, addedIDColumn);
	if (errors == 0)
	    return lines;

	Runnable r = new Runnable() {
	    public void run() {
		int dialogResult = JOptionPane
			.showConfirmDialog(
				parentFrame,
				"There are "
					+ numErrors
					+ " locations which contain only "
					+ "one allele in a locus.\nWould you like these to be automatically"
					+ " converted to homozygous alleles?",
				"Warning", JOptionPane.YES_NO_OPTION);
		if (dialogResult == JOptionPane.NO_OPTION)
		    autoFixResult = 0;
		else
		    autoFixResult = 1;
	    }
	};
	this.numErrors = errors;
	parentFrame = (JFrame) javax.swing.SwingUtilities.getRoot(this);
	autoFixResult = -1;
	javax.swing.SwingUtilities.invokeLater(r);
	while (autoFixResult < 0) {
	    try {
		Thread.sleep(50);
	    } catch (Exception e) {
	    }
	}
	if (autoFixResult == 0)
	    return lines;
	else
	    return fixHomozygous(lines, addedIDColumn);
    }

    /**
     * Resets the panel only when no file is loaded; otherwise it keeps its current data.
     */
    @Override
    public int switchTo() {
	if (this.file == null)
	    return reset();
	return 0;
    }

    String defaultHeader() {
	return "";
    }

    @Override
    public String getHelp() {
	if (this.rawData == null)
	    return "Please load or create a new file";
	return "Please view and edit your data below. \nAny errors will be highlighted in red.";
    }

    @Override
    public String getTitleBar() {
	return "Raw Data with Ambiguities";
    }

    public RawData(MainPanel parent, int v) {
	super(parent, v);
    }

    String removePrefix = "HLA-";

    /**
     * Rewrites one allele word into longPrefix plus locus plus colon-separated field groups. Words
     * holding a dot, words already carrying the prefix and empty words come back as they are.
     */
    String convertWord(String word, int fv, int i) {
	if (i > columnPrefix.length)
	    return "";
	String output = "";
	if (word.length() < 1)
	    return word;
	if (word.indexOf('.') > -1)
	    return word;
	if (this.prefix.length() > 0 && word.startsWith(prefix))
	    return word;
	// A leading 'HLA-' is removed before the column's own prefix is applied.
	if (this.removePrefix.length() > 0 && word.startsWith(this.removePrefix))
	    word = word.substring(this.removePrefix.length());

	output = this.longPrefix;
	char c = word.charAt(0);
	int start = word.indexOf("*");
	// A word with no '*', or one that starts with a digit, gets the column's locus prefix.
	if ((c >= '0' && c <= '9') || start < 0)
	    output += columnPrefix[i];
	int colon = word.indexOf(":");
	// Colon-form words only lose trailing ':00' groups. For example, 'A*02:01:00:00' becomes
	// 'A*02:01'.
	if (colon > -1) {
	    while (word.endsWith(":00")) {
		word = word.substring(0, word.length() - 3);
	    }
	    return output + word;
	} else if (this.parent.convertTable.containsKey(columnPrefix[i] + word))
	    return output
		    + this.parent.convertTable.get(columnPrefix[i] + word);
	// Copies the locus part up to and including '*'. When there is no '*', start is -1 and nothing
	// is copied.
	int pos = start + 1;
	output += word.substring(0, pos);
	// The last character is left out of this test, so a single trailing letter such as 'N' still
	// goes through the digit parsing below.
	for (int j = pos; j < word.length() - 1; j++)
	    if (!Character.isDigit(word.charAt(j))) {
		output += word.substring(pos);
		return output;
	    }
	pos = start + 1;
	// Takes two digits per group and drops '00' groups. Examples: 'A*020101' becomes 'A*02:01:01',
	// '0201' becomes column prefix plus '02:01', and 'A*0201N' becomes 'A*02:01N'.
	while (pos < word.length()) {
	    int chars = 2;
	    if (word.length() - pos == 1) {
		chars = 1;
	    }
	    String part = word.substring(pos, pos + chars);
	    if (chars == 1) {
		if (!Character.isDigit(part.charAt(0))) {
		    output += part;
		    return output;
		}
		part = "0" + part;
	    }
	    if (!part.equals("00"))
		if (pos > start + 1)
		    output += ":" + part;
		else
		    output += part;
	    pos += 2;
	}
	return output;
    }

    /**
     * Cells left of firstDataColumn and the ID cell are left as they are. Other cells pass through
     * decimal and NMDP conversion, then each slash-separated word goes through convertWord.
     */
    @Override
    String convertCell(String cellText, int fv, int i) {
	if (i < firstDataColumn)
	    return cellText;

	cellText = cellText.trim();
	if (i == 0)
	    return cellText;
	if (cellText.length() < 1)
	    return cellText;
	// A cell made of four asterisks is treated as empty.
	if (cellText.equals("****"))
	    return "";
	if (cellText.contains(RawData.newAllele))
	    return cellText;
	if (cellText.toLowerCase().trim().equals("untyped"))
	    return "untyped";
	
	cellText=MainPanel.fixDecimal(cellText, columnPrefix[i]);
	
	cellText = parent.nmdpConvert(cellText, columnPrefix[i]);

	// Line breaks and spaces become allele separators. Doubled slashes are collapsed in one pass,
	// so longer runs can still leave an empty word.
	cellText = cellText.replaceAll("\n", "/");
	cellText = cellText.replaceAll("\r", "/");
	cellText = cellText.replaceAll(" ", "/");
	cellText = cellText.replaceAll("//", "/");
	String[] words = cellText.split("/");

	String test = "";
	for (int j = 0; j < words.length; j++) {
	    String word = words[j];
	    String output = convertWord(word, fv, i);
	    if (j < words.length - 1)
		test += output + "/";
	    else
		test += output;
	}
	return test;
    }

    /**
     * Returns the lowest score that parent.isValid gives any word, and 0 for a word of the wrong
     * locus. Empty cells, 'untyped', UNKNOWN columns and a non-empty ID score Integer.MAX_VALUE.
     */
    @Override
    int cellVersion(String cellText, int i) {
	if (header[i].equals(RawData.unknown))
	    return Integer.MAX_VALUE;
	if (i == 0)
	    if (cellText.length() > 0)
		return Integer.MAX_VALUE;
	    else
		return 0;
	if (i < firstDataColumn)
	    return Integer.MAX_VALUE;
	if (cellText.toLowerCase().equals("untyped"))
	    return Integer.MAX_VALUE;
	// Holds a (start offset, length) pair for each bad word in the cell, for highlighting; it is
	// rebuilt on every call.
	cellErrors = new Vector<Integer>();
	int lowestVersion = Integer.MAX_VALUE;
	cellText = cellText.trim();
	String[] words = cellText.split("/");
	String head = columnPrefix[i].toUpperCase();
	int pos = 0;
	for (String word : words) {
	    if (word.length() > 0) {
		word = word.toUpperCase();
		int l = head.length();
		int version = Integer.MAX_VALUE;
		if (!word.contains("*NEW*")) {
		    int k = this.longPrefix.length();
		    // The text just after longPrefix must match the column's locus. Single-letter loci
		    // skip this test and rely on isValid alone.
		    if (l > 1
			    && word.length() > l + k
			    && !head.substring(0, l).equals(
				    word.substring(k, k + l))) {
			cellErrors.add(pos);
			cellErrors.add(word.length());
			errorCount++;
			version = 0;
		    }
		    version = Math.min(version, parent.isValid(word));
		    if (version == 0) {
			cellErrors.add(pos);
			cellErrors.add(word.length());
		    }
		    // Adds one for the '/' separator, so the next offset points at the next word.
		    pos += word.length() + 1;
		    lowestVersion = Math.min(version, lowestVersion);
		}
	    }
	}
	return lowestVersion;
    }

    /**
     * Lists the words that score 0, each followed by a space; an empty string means no fault.
     */
    @Override
    String errorString(String cellText, int i) {
	String problem = "";
	cellText = cellText.trim();
	String[] words = cellText.split("/");
	String head = header[i];
	if (i == 0 && cellText.length() > 0)
	    return problem;
	for (String word : words) {
	    if (word.length() > 0) {
		int underscore = head.indexOf('_');
		int version = 0;
		int k = longPrefix.length();
		// As in cellVersion, the locus just after longPrefix must match the column's.
		if (underscore > 1 && word.length() > underscore + k
			&& !head.substring(0, underscore).toUpperCase()
			    .equals(word.substring(k, k + underscore).toUpperCase()))
			errorCount++;
		else
		    version = parent.isValid(word);

		if (version == 0)
		    problem += word + " ";
	    }
	}
	return problem;
    }

    /**
     * Only refreshes the column prefixes; every file is reported as type 0.
     */
    @Override
    int checkFileType(List<String> curText) {
	setColumnPrefix();
	return 0;
    }

    /**
     * Builds a header from the data itself. For example, a first line 'id\tA*01\tA*02\tB*07' gives
     * ID, A_1, A_2, B_1.
     */
    @Override
    String[] defaultHeader(List<String> allText) {
	if (allText.size() < 1)
	    return null;
	String line = allText.get(0);

	int tabs = 1;
	for (int i = 0; i < line.length(); i++)
	    if (line.charAt(i) == '\t')
		tabs++;
	String newHeader[] = new String[tabs];
	Set<String> headerLocii = new HashSet<String>();
	for (String nline : allText) {
	    String words[] = nline.split("\t");
	    for (int i = 0; i < words.length; i++) {
		if (i < newHeader.length && newHeader[i] == null) {
		    String word = words[i];
		    if (word.length() > 0) {
			int splitPos = word.indexOf('*');
			if (splitPos > 0) {
			    word = word.substring(0, splitPos);
			    word = word.toUpperCase();
			    // A locus seen before in an earlier column gets '_2'; a third column of that locus
			    // also gets '_2'.
			    int odd = 1;
			    if (headerLocii.contains(word))
				odd = 2;
			    headerLocii.add(word);
			    word += "_" + odd;
			    newHeader[i] = word;

			}
		    }
		}
	    }
	}
	// The header is cut after the last named column. It returns null when no column after the
	// first could be named.
	int maxHeader = 0;
	for (int i = 0; i < tabs; i++) {
	    if (newHeader[i] == null) {
		if (i == 0)
		    newHeader[i] = "id";
		else
		    newHeader[i] = RawData.unknown;
	    } else
		maxHeader = i;
	    newHeader[i] = newHeader[i].toUpperCase();
	}
	if (maxHeader == 0)
	    return null;
	String[] finalHeader = new String[maxHeader + 1];
	for (int i = 0; i < maxHeader + 1; i++)
	    finalHeader[i] = newHeader[i];
	return finalHeader;
    }

    @Override
    protected String getDefaultFile() {
	return "/files/rawdata.txt";
    }

    /**
     * Combines the 'untyped' pairing check with checks for half-blank pairs, IDs missing loci that
     * others have, and too few lines. Any error makes the result 0.
     */
    @Override
    int checkWholeFile(List<String> allLines, boolean addIdNum) {
	int lowest;
	int colOffset = 1;
	if (addIdNum)
	    colOffset = 0;
	lowest = checkForUntyped(allLines, colOffset);
	Set<Integer> locii = new HashSet<Integer>();
	Map<String, Set<Integer>> locusMap = new HashMap<String, Set<Integer>>();
	int[] headerPairs = getColumnPairs();
	int[] columnPairs = new int[headerPairs.length];

	// When the ID is not in the data, pair indexes shift left by one; an entry of 0 is skipped by
	// the pair > 0 test.
	if (colOffset == 0) {
	    columnPairs = new int[headerPairs.length + 1];
	    for (int i = 1; i < headerPairs.length; i++)
		columnPairs[i - 1] = Math.max(0, headerPairs[i] - 1);
	} else
	    for (int i = 0; i < headerPairs.length; i++)
		columnPairs[i] = headerPairs[i];

	int errors = 0;
	int lineNo = 0;
	for (String line : allLines) {
	    lineNo++;
	    // Stops scanning once more than 50 errors are recorded, which keeps the warnings list
	    // short.
	    if (errors > 50)
		break;
	    String[] cells = line.split("\t");
	    for (int i = 0; i < cells.length; i++) {
		String id = cells[0];
		colOffset = 0;
		if (addIdNum) {
		    colOffset = 1;
		    id = lineNo + "";
		} else if (i == 0)
		    continue;
		colOffset = 0;
		if (i + colOffset < columnPairs.length) {
		    int pair = columnPairs[i + colOffset] + colOffset;
		    if (pair > 0) {
			String cell = cells[i];
			String pairCell = "";
			if (pair < cells.length)
			    pairCell = cells[pair];
			if (cell.trim().length() == 0
				&& pairCell.trim().length() != 0) {
			    warnings.add("Error: Only one allele is 'blank' for "
				    + header[i] + " of ID " + id + " at line "
				    + lineNo);
			    errors++;
			}
			if (cell.trim().length() != 0
				&& pairCell.trim().length() == 0) {
			    warnings.add("Error: Only one allele is 'blank' for "
				    + header[i] + " of ID " + id + " at line "
				    + lineNo);
			    errors++;
			}
			// locii gathers every column any individual filled, and locusMap holds each ID's own
			// filled columns for the comparison below.
			if (cell.trim().length() != 0) {
			    locii.add(i);
			    if (!locusMap.containsKey(id))
				locusMap.put(id, new HashSet<Integer>());
			    locusMap.get(id).add(i);
			}
		    }// End check pair
		}// End check of pairs exists
	    }// Run through all loci for each line
	}// Run through all lines in the file
	  // An ID that lacks a column some other ID filled is an error, with the missing headers
	  // listed.
	  for (String id : locusMap.keySet()) {
	    Set<Integer> idLocus = locusMap.get(id);
	    if (!idLocus.equals(locii)) {
		String missing = "";
		for (Integer used : locii)
		    if (!idLocus.contains(used))
			missing+=header[used]+" ";
		warnings.add("Error: ID " + id + " does not contain data for columns : "+missing);
		errors++;
	    }
	    if (errors > 75) {
		break;
	    }
	}
	// Counts lines, not distinct IDs, against the minimum.
	if (lineNo < MIN_SIZE) {
	    warnings.add("Error: The population must contain at least "
		    + MIN_SIZE
		    + " individuals to be considered for inclusion in the Allele Frequencies Net Database");
	    errors++;
	}
	if (errors > 0)
	    lowest = 0;
	return lowest;
    }

    /**
     * One planned copy: the cell in fromColumn of a 1-based line goes into toColumn.
     */
    class CopyAllele {
	public int line;
	public int fromColumn;
	public int toColumn;

	public CopyAllele(int l, int f, int t) {
	    this.line = l;
	    this.fromColumn = f;
	    this.toColumn = t;
	}
    }

    /**
     * Filled in line then column order by checkForHomozygous and consumed in that same order by
     * fixHomozygous.
     */
    List<CopyAllele> fixBlanks = null;

    /**
     * Walks the lines in step with fixBlanks, rewriting only the lines that have a planned copy.
     */
    List<String> fixHomozygous(List<String> allLines, boolean addIdNum) {
	List<String> newList = new LinkedList<String>();
	// The trailing null lets get(nextFix++) run past the last real entry and stop all matching.
	fixBlanks.add(null);
	CopyAllele next = fixBlanks.get(0);
	int nextFix = 1;
	int lineNo = 0;
	for (String line : allLines) {
	    lineNo++;
	    String[] cells = line.split("\t");
	    if (next == null || lineNo != next.line) {
		newList.add(line);
		continue;
	    }
	    String newLine = "";
	    for (int i = 0; i < cells.length; i++) {
		if (next != null && i == next.toColumn && next.line == lineNo) {
		    if (newLine.length() > 0)
			newLine += "\t";
		    newLine += cells[next.fromColumn];
		    next = fixBlanks.get(nextFix++);
		} else {
		    if (newLine.length() > 0)
			newLine += "\t";
		    newLine += cells[i];
		}
	    }
	    // When the target column lies past the end of a short line, the copied allele is appended
	    // as a new last cell. For example, 'id\tA*01' becomes 'id\tA*01\tA*01'.
	    if (next != null && next.line == lineNo) {
		newLine += "\t" + cells[next.fromColumn];
		next = fixBlanks.get(nextFix++);
	    }
	    newList.add(newLine);
	}
	return newList;
    }

    /**
     * Finds pairs where one column is empty or reads 'blank' and the other is filled, and plans a
     * copy of the filled one.
     */
    int checkForHomozygous(List<String> allLines, boolean addIdNum) {
	fixBlanks = new LinkedList<CopyAllele>();
	int[] headerPairs = getColumnPairs();
	int[] columnPairs = new int[headerPairs.length];
	if (addIdNum) {
	    columnPairs = new int[headerPairs.length + 1];
	    for (int i = 1; i < headerPairs.length; i++)
		columnPairs[i - 1] = Math.max(0, headerPairs[i] - 1);
	} else
	    for (int i = 0; i < headerPairs.length; i++)
		columnPairs[i] = headerPairs[i];

	int errors = 0;
	int lineNo = 0;
	for (String line : allLines) {
	    lineNo++;
	    String[] cells = line.split("\t");
	    for (int i = 0; i < cells.length; i++) {
		int colOffset = 0;
		if (addIdNum)
		    colOffset = 1;
		else if (i == 0)
		    continue;
		colOffset = 0;
		if (i + colOffset < columnPairs.length) {
		    int pair = columnPairs[i + colOffset] + colOffset;
		    // Each pair is looked at once, from its first column, which covers both directions.
		    if (pair > i) {
			String cell = cells[i];
			String pairCell = "";
			if (pair < cells.length)
			    pairCell = cells[pair];
			// Both cells empty means no copy; only a pair with one side filled is counted.
			if ((cell.trim().toLowerCase().equals("blank") || cell
				.trim().length() == 0)
				&& pairCell.trim().length() != 0) {
			    errors++;
			    fixBlanks.add(new CopyAllele(lineNo, pair, i));
			}
			if (cell.trim().length() != 0
				&& (pairCell.trim().length() == 0 || pairCell
					.trim().toLowerCase().equals("blank"))) {
			    errors++;
			    fixBlanks.add(new CopyAllele(lineNo, i, pair));
			}
		    }// End check pair
		}// End check of pairs exists
	    }// Run through all loci for each line
	}// Run through all lines in the file
	return errors;
    }

    /**
     * Longest line, in cells, seen by the last checkForBlankUntyped call; fixBlankUntyped pads
     * every line to it.
     */
    int maxLength = 0;

    /**
     * Counts empty cells plus cells missing from lines shorter than the longest line so far.
     * Trailing empty cells are covered too, since split drops them.
     */
    int checkForBlankUntyped(List<String> allLines, boolean addIdNum) {
	int lineNo = 0;
	int errors = 0;
	Set<String> previous = new TreeSet<String>();
	maxLength = 0;
	for (String line : allLines) {
	    lineNo++;
	    String[] cells = line.split("\t");
	    if (cells.length == 0)
		continue;
	    String index = lineNo + "";
	    int startCell = 0;
	    if (!addIdNum) {
		index = cells[0];
		startCell = 1;
	    }
	    maxLength = Math.max(maxLength, cells.length);
	    // A repeated ID is counted only the first time it appears.
	    if (previous.contains(index))
		continue;
	    previous.add(index);
	    for (int i = startCell; i < cells.length; i++)
		if (cells[i].trim().length() == 0)
		    errors++;
	    {
		// The braces sit outside the loop above, so the shortfall is added once per line.
		errors+=Math.max(0, maxLength - cells.length);
	    }

	}// Run through all lines of the file
	return errors;
    }

    /**
     * Fills each empty cell with 'untyped' and pads every line, repeated IDs included, to
     * maxLength cells.
     */
    List<String> fixBlankUntyped(List<String> allLines, boolean addIdNum) {
	List<String> newList = new LinkedList<String>();
	for (String line : allLines) {
	    String newline = "";
	    String[] cells = line.split("\t");
	    for (int i = 0; i < cells.length; i++) {
		if (newline.length() > 0)
		    newline += "\t";
		if (cells[i].trim().length() < 1)
		    newline += "untyped";
		else
		    newline += cells[i];
	    }
	    for (int i = cells.length; i < maxLength; i++)
		newline += "\tuntyped";
	    newList.add(newline);
	}
	return newList;
    }

    /**
     * Strips a NEW suffix from each cell and uppercases it; other cells are copied as they are.
     */
    List<String> replaceNew(List<String> allLines) {
	List<String> newList = new LinkedList<String>();
	for (String line : allLines) {
	    String newline = "";
	    String[] cells = line.split("\t");
	    for (int i = 0; i < cells.length; i++) {
		if (newline.length() > 0)
		    newline += "\t";
		if (cells[i].trim().toUpperCase().endsWith("NEW")
			|| cells[i].trim().toUpperCase().endsWith("NEW*")) {
		    String newCell = cells[i].trim().toUpperCase();
		    // A cell that is just 'NEW' becomes the new-allele marker. Otherwise the text before
		    // 'NEW' is kept, minus a trailing colon, so 'a*02:new' gives 'A*02'.
		    if (newCell.length() < 4)
			newline += newAllele;
		    else {
			newCell = newCell.split("NEW")[0];
			if (newCell.endsWith(":"))
			    newCell = newCell.substring(0, newCell.length() - 1);
			newline += newCell;
		    }

		} else
		    newline += cells[i];
	    }
	    newList.add(newline);
	}
	return newList;
    }

    /**
     * Returns 0 when any pair has exactly one 'untyped' cell, and Integer.MAX_VALUE otherwise.
     * colOffset 0 means the data has no ID cell.
     */
    int checkForUntyped(List<String> allLines, int colOffset) {
	int[] headerPairs = getColumnPairs();
	int[] columnPairs = new int[headerPairs.length];
	if (colOffset == 0) {
	    columnPairs = new int[headerPairs.length + 1];
	    for (int i = 1; i < headerPairs.length; i++)
		columnPairs[i - 1] = Math.max(0, headerPairs[i] - 1);
	} else
	    for (int i = 0; i < headerPairs.length; i++)
		columnPairs[i] = headerPairs[i];

	int errors = 0;
	int row = 0;
	for (String line : allLines) {
	    row++;
	    if (errors > 50)
		break;
	    String[] cells = line.split("\t");

	    for (int i = 0; i < cells.length; i++) {
		int c = i;
		if (colOffset <= c && c < columnPairs.length) {
		    int pair = columnPairs[c];
		    if (pair > 0) {
			String cell = cells[c];
			String pairCell = "";
			if (pair < cells.length)
			    pairCell = cells[pair];
			// The test ignores case but not surrounding spaces. A pair that is untyped on both
			// sides is accepted.
			if (cell.toLowerCase().equals("untyped")) {
			    if (!pairCell.toLowerCase().equals("untyped")) {
				warnings
					.add("Error: Only one allele is 'untyped' for "
						+ header[c + 1 - colOffset]
						+ " of line " + row);
				errors++;
			    }
			} else if (pairCell.toLowerCase().equals("untyped")) {
			    warnings.add("Error: Only one allele is 'untyped' for "
				    + header[c + 1 - colOffset] + " of line "
				    + row);
			    errors++;
			}

		    }// End check pair
		}// End check of pairs exists
	    }// Run through all loci for each line
	}// Run through all lines in the file
	// Returns 0 if any pairing error was found, which the caller uses as the lowest score for the
	// whole file.
	if (errors > 0)
	    return 0;
	return Integer.MAX_VALUE;
    }
}
