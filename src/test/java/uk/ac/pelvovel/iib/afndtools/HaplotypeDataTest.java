/*
 * Exercises the haplotype tab in row 2 of the Data Entry panel. It loads files that set the row's
 * icon, the table model and the red-cell flags, and it also calls the checking methods directly.
 * The tab and its warnings list are static and shared by every test, so a test that calls
 * checkWholeFile clears the list before it compares messages. checkWholeFile and checkLine answer
 * Integer.MAX_VALUE for accepted input and 0 for rejected input.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Haplotype Frequencies tab, driven through the Data Entry row and the File menu. */
class HaplotypeDataTest {
	@TempDir
	static File dir;
	static HaplotypeData tab;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
		// Taken from the started GUI's tab list, so every test here works on the same live tab.
		tab = (HaplotypeData) MainPanel.instance.allTabs.get(MainPanel.HAPLOTYPEDATA);
	}

	String messages() throws Exception {
		// Turns the whole warnings list into one string, so contains() finds any message added so
		// far.
		return Gui.edt(() -> tab.warnings.toString());
	}

	@Test
	void rowLoadsAValidFile() throws Exception {
		Gui.load(2, Gui.copy(dir, "haplotype.txt", "haplotype.txt"));
		assertEquals(Entry.validType.ok, Gui.icon(2));
		assertEquals("A*02:01-B*07:02", Gui.edt(() -> tab.model.getValueAt(1, 0)));
	}

	@Test
	void fileMenuLoadShowsAnUnknownAlleleInRed() throws Exception {
		Gui.menuLoad("Load Haplotype Data", 2,
				Gui.write(dir, "unknown.txt", "Haplotype\tFrequency\nA*01:01-B*99:99\t60\nA*02:01-B*07:02\t40\n"));
		assertEquals(Entry.validType.error, Gui.icon(2));
		assertTrue(messages().contains("B*99:99"));
		// Only the cell with the unknown allele, row 0 column 0, is flagged; the valid row 1 stays
		// unmarked.
		assertTrue(Gui.edt(() -> tab.badCells[0][0] && !tab.badCells[1][0]));
	}

	@Test
	void sumOutOfRangeIsAnError() throws Exception {
		Gui.load(2, Gui.write(dir, "sum.txt", "Haplotype\tFrequency\nA*01:01-B*08:01\t50\nA*02:01-B*07:02\t30\n"));
		assertEquals(Entry.validType.error, Gui.icon(2));
		// 50 + 30 = 80 is below 90, which makes it an error rather than a warning.
		assertTrue(messages().contains("Error: Haplotype frequencies sum to 80.000 (should be 90-100%)"));
	}

	@Test
	void proportionsBecomePercentages() throws Exception {
		Gui.load(2, Gui.write(dir, "proportions.txt", "Haplotype\tFrequency\nA*01:01-B*08:01\t0.6\nA*02:01-B*07:02\t0.4\n"));
		assertEquals(Entry.validType.ok, Gui.icon(2));
		assertTrue(messages().contains("Warning: Haplotype frequencies adjusted to be percentage"));
		// 0.6 and 0.4 come back multiplied by 100, with 0.6 shown as "60.0".
		assertEquals("60.0", Gui.edt(() -> tab.model.getValueAt(0, 1)));
	}

	@Test
	void wholeFileSumIsTakenPerLocusSet() {
		tab.warnings.clear();
		// The A-B set and the A-C set each sum to 100 on their own, so the file passes even though
		// all four lines together make 200.
		assertEquals(Integer.MAX_VALUE, tab.checkWholeFile(Arrays.asList("A*01:01-B*08:01\t60", "A*02:01-B*07:02\t40",
				"A*01:01-C*07:01\t70", "A*02:01-C*07:02\t30"), false));
		assertEquals(0, tab.checkWholeFile(Arrays.asList("A*01:01-B*08:01\t60", "A*01:01-C*07:01\t70"), false));
		tab.warnings.clear();
		// 60 + 35 = 95 lies within 90-100, so the file passes with a warning instead of an error.
		assertEquals(Integer.MAX_VALUE, tab.checkWholeFile(Arrays.asList("A*01:01-B*08:01\t60", "A*02:01-B*07:02\t35"), false));
		assertEquals("[Warning: Haplotype frequencies sum to 95.000 (should be closer to 100%)]", tab.warnings.toString());
	}

	@Test
	void frequenciesBelowHalfAHaplotypeAreIgnored() throws Exception {
		Gui.edt(() -> {
			MainPanel.metaTab.sampleSizeEntry.setText("100");
			return null;
		});
		tab.warnings.clear();
		// with 100 people the limit is 100 / 400 = 0.25%
		assertEquals(0, tab.checkWholeFile(Arrays.asList("A*01:01-B*08:01\t80", "A*02:01-B*07:02\t0.2", "A*03:01-B*07:02\t9.9"), false));
		// The first message names the cut-off; the 0.2 line drops out, leaving 80 + 9.9 = 89.9,
		// which is under 90.
		assertTrue(tab.warnings.get(0).startsWith("Warning: Haplotype frequencies below 0.250000 will be ignored"));
		assertEquals("Error: Haplotype frequencies sum to 89.900 (should be 90-100%)", tab.warnings.get(1));
	}

	@Test
	void linesAndCellsAreChecked() {
		assertEquals(0, tab.checkLine(new String[] { "A*01:01", "50" }, 2));
		assertEquals(Integer.MAX_VALUE, tab.checkLine(new String[] { "A*01:01-B*08:01", "50" }, 2));
		assertEquals(0, tab.cellVersion("5", 3));
		assertEquals(0, tab.cellVersion("A*01:01-B*99:01", 0));
		// convertCell collapses a doubled dash, drops the spaces around the dash and upper-cases
		// the loci.
		assertEquals("A*01:01-B*08:01", tab.convertCell("A*01:01--B*08:01", 0, 0));
		assertEquals("A*01:01-B*08:01", tab.convertCell("a*01:01 - b*08:01", 0, 0));
	}
}
