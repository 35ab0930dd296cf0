/*
 * Tests the Allele Frequencies tab, fetched once from MainPanel.allTabs, in two ways: through the
 * Data Entry row, the File menu and the tab's buttons, and by calling checkSums, checkWholeFile,
 * convertCell, cellVersion and checkLine directly. allelePos and phenoPos are static fields that
 * checkSums rewrites and that the checks then read, so every test that depends on them sets them
 * first rather than trusting whatever ran before. The long GUI test runs as one sequence in which
 * each step starts from the state the step before left: Clear, New, Paste, a failed save, a save,
 * an edit, Return and Reload.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Allele Frequencies tab, driven through the Data Entry row and the File menu. */
class FrequencyDataTest {
	@TempDir
	static File dir;
	static FrequencyData tab;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
		tab = (FrequencyData) MainPanel.instance.allTabs.get(MainPanel.FREQUENCYDATA);
	}

	String messages() throws Exception {
		// Reads the warnings on the event thread, after any pending load has posted its results.
		return Gui.edt(() -> tab.warnings.toString());
	}

	@Test
	void unknownAlleleIsRedAndNamed() throws Exception {
		Gui.load(1, Gui.write(dir, "unknown.txt",
				"Allele\tAllele Frequency\t% individuals\nA*01:01\t0.5\t75\nA*99:99\t0.5\t75\n"));
		assertEquals(Entry.validType.error, Gui.icon(1));
		assertTrue(messages().contains("A*99:99"));
		// badCells holds data rows only, without the header, so [1][0] is the A*99:99 cell and
		// [0][0] is the valid A*01:01.
		assertTrue(Gui.edt(() -> tab.badCells[1][0] && !tab.badCells[0][0]));
	}

	@Test
	void fileMenuLoadsAValidFile() throws Exception {
		Gui.menuLoad("Load Frequency Data", 1, Gui.copy(dir, "frequency.txt", "frequency.txt"));
		assertEquals(Entry.validType.ok, Gui.icon(1));
		// Model row 1 is the second data row of the test resource.
		assertEquals("A*02:01", Gui.edt(() -> tab.model.getValueAt(1, 0)));
	}

	@Test
	void sumsOutOfRangeAreErrors() throws Exception {
		Gui.load(1, Gui.write(dir, "sums.txt",
				"Allele\tAllele Frequency\t% individuals\nA*01:01\t0.4\t45\nA*02:01\t0.4\t45\n"));
		assertEquals(Entry.validType.error, Gui.icon(1));
		// Allele frequencies summing to 0.4 + 0.4 = 0.800 and phenotype frequencies summing to 45
		// + 45 = 90 are both out of range, and the sums are printed with three decimals.
		assertTrue(messages().contains("Error: locus A allele frequencies sum to 0.800"));
		assertTrue(messages().contains("Error: locus A phenotype frequencies sum to 90.000"));
	}

	@Test
	void fractionsAreOfferedAsPercentages() throws Exception {
		// the header names the columns, whatever came before and however close the two sums are
		FrequencyData.allelePos = 2;
		FrequencyData.phenoPos = 1;
		Gui.click(Gui.entry().loadButton[1]);
		// Column 2 holds fractions: B sums to 0.84 + 0.64 = 1.48, which is offered as a
		// percentage.
		Gui.choose(Gui.write(dir, "fractions.txt", "Allele\tAllele Frequency\t% individuals\n"
				+ "A*01:01\t0.5\t0.75\nA*02:01\t0.5\t0.75\nB*07:02\t0.6\t0.84\nB*08:01\t0.4\t0.64\n"));
		JOptionPane offer = Gui.find(Gui.dialog("Warning"), JOptionPane.class, o -> true);
		assertTrue(Gui.edt(() -> offer.getMessage().toString().contains("column 2 to a percentage")));
		Gui.press("Warning", "Yes");
		// Waits for the load that follows Yes to finish.
		Gui.status();
		assertEquals(Entry.validType.ok, Gui.icon(1));
		// Row 2 is B*07:02: the allele frequency 0.6 stays as it is, and the phenotype 0.84
		// becomes 84.0.
		assertEquals("0.6", Gui.edt(() -> tab.model.getValueAt(2, 1)));
		assertEquals("84.0", Gui.edt(() -> tab.model.getValueAt(2, 2)));
	}

	@Test
	void clearNewPasteEditSaveReturnAndReload() throws Exception {
		// Clear empties the row and shows the template
		Gui.load(1, Gui.copy(dir, "frequency.txt", "clear.txt"));
		Gui.click(Gui.entry().clearButton[1]);
		// Polls until Clear has emptied the row's file name.
		Gui.waitFor("the cleared row", () -> Gui.entry().fileNames[1].getText().isEmpty());
		assertNull(Gui.icon(1));
		// With no file and nothing pasted, show sets rawData to null.
		assertNull(tab.getRawStrings());
		// New shows the template
		Gui.click(Gui.entry().editButton[1]);
		// The template gives 20 rows and a 3-column header, and New switches to tab 2.
		Gui.waitFor("the template", () -> MainPanel.mainTabPanel.getSelectedIndex() == 2
				&& tab.model.getRowCount() == 20 && tab.header.length == 3);
		// show enables Save only for pasted data, so it stays off for the template.
		assertFalse(Gui.edt(() -> tab.saveButton.isEnabled()));
		// Paste Text loads like a file, unsaved
		Gui.click(tab.pasteButton);
		JTextArea text = Gui.find(Gui.dialog("Paste Text"), JTextArea.class, t -> true);
		Gui.edt(() -> {
			// The last line has no newline, and clickPaste splits on newlines, so there are
			// exactly two data rows.
			text.setText("Allele\tAllele Frequency\t% individuals\nA*01:01\t0.5\t75\nA*02:01\t0.5\t75");
			return null;
		});
		Gui.press("Paste Text", "OK");
		Gui.waitFor("the pasted rows", () -> tab.model.getRowCount() == 2 && tab.saveButton.isEnabled());
		// rawData is the header plus the two pasted rows.
		assertEquals(3, tab.getRawStrings().length);
		// a save that cannot be written is reported, and the row keeps no name
		Gui.click(tab.saveButton);
		// The folder does not exist, so opening the file fails; saveFailed reports it and saveFile
		// returns before resetTab, so the row gets no name.
		Gui.choose(new File(dir, "missing/pasted.txt"));
		Gui.press("File Error", "OK");
		assertTrue(Gui.edt(() -> Gui.entry().fileNames[1].getText().isEmpty()));
		// Save asks for a file, then reports to the row
		Gui.click(tab.saveButton);
		File saved = new File(dir, "pasted.txt");
		Gui.choose(saved);
		Gui.waitFor("the saved file on the row", () -> "pasted.txt".equals(Gui.entry().fileNames[1].getText()));
		// The header and each row are joined with tabs, with trailing tabs removed.
		assertEquals("Allele\tAllele Frequency\t% individuals\nA*01:01\t0.5\t75\nA*02:01\t0.5\t75\n",
				Files.readString(saved.toPath()));
		assertEquals(Entry.validType.ok, Gui.icon(1));
		// an edit enables Save; Return saves it with a backup
		assertTrue(Gui.edt(() -> {
			MainPanel.mainTabPanel.setSelectedIndex(2);
			// A model change fires the table listener, which turns Save on.
			tab.model.setValueAt("A*99:99", 1, 0);
			return tab.saveButton.isEnabled();
		}));
		// Closing the tab saves with a backup, so pasted.txt.backup still holds the old A*02:01
		// row.
		Gui.click(tab.closeButton);
		Gui.waitFor("the Data Entry tab", () -> MainPanel.mainTabPanel.getSelectedIndex() == 0);
		assertTrue(Files.readString(saved.toPath()).contains("A*99:99"));
		assertTrue(Files.readString(new File(dir, "pasted.txt.backup").toPath()).contains("A*02:01"));
		// The saved file now has the unknown allele, so the recheck marks the row as an error.
		assertEquals(Entry.validType.error, Gui.icon(1));
		// Reload reads the file again
		Files.writeString(saved.toPath(), "Allele\tAllele Frequency\t% individuals\nB*07:02\t1\t100\n");
		Gui.click(tab.reloadButton);
		Gui.waitFor("the reloaded rows", () -> "B*07:02".equals(tab.model.getValueAt(0, 0)));
	}

	static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	@Test
	void sumsTellFractionsAndPercentagesApart() {
		// Column 1 sums to 45 + 75 + 45 = 165 and column 2 to 1.0, so column 1 is taken as
		// phenotypes whatever phenoPos was before; false means no conversion is needed.
		FrequencyData.phenoPos = 2;
		assertFalse(tab.checkSums(lines("A*01:01\t45\t0.25", "A*02:01\t75\t0.5", "A*03:01\t45\t0.25")));
		assertEquals(1, FrequencyData.phenoPos);
		assertEquals(2, FrequencyData.allelePos);
		// The same values with the columns swapped move phenoPos to 2 and allelePos to 1.
		assertFalse(tab.checkSums(lines("A*01:01\t0.25\t45", "A*02:01\t0.5\t75", "A*03:01\t0.25\t45")));
		assertEquals(2, FrequencyData.phenoPos);
		assertEquals(1, FrequencyData.allelePos);
		// fractions: the larger column is taken as the phenotype frequencies, to be converted
		assertTrue(tab.checkSums(lines("A*01:01\t0.45\t0.25", "A*02:01\t0.75\t0.5", "A*03:01\t0.45\t0.25")));
		assertEquals(1, FrequencyData.phenoPos);
	}

	@Test
	void wholeFileSumsGiveErrorsAndWarnings() {
		FrequencyData.allelePos = 1;
		FrequencyData.phenoPos = 2;
		tab.warnings.clear();
		// A: 0.45 + 0.5 = 0.950 and 70 + 70 = 140 give only warnings, so the result stays
		// Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, tab.checkWholeFile(lines("A*01:01\t0.45\t70", "A*02:01\t0.5\t70"), false));
		assertEquals("[Warning: locus A allele frequencies sum to 0.950 (should be 1.000), "
				+ "Warning: locus A phenotype frequencies sum to 140.000 which indicates unusually high homozygosity]",
				tab.warnings.toString());
		tab.warnings.clear();
		// B: 90 + 120 = 210 is above 200, an error, so the result is 0.
		assertEquals(0, tab.checkWholeFile(lines("B*07:02\t0.5\t90", "B*08:01\t0.5\t120"), false));
		assertEquals("[Error: locus B phenotype frequencies sum to 210.000 (should be 100-200%)]", tab.warnings.toString());
	}

	@Test
	void cellsAreConvertedAndChecked() {
		FrequencyData.allelePos = 1;
		FrequencyData.phenoPos = 2;
		// Spaces and the hla- prefix are dropped, the text is upper-cased and the field is padded
		// to two digits: " hla-a*2 " becomes "A*02".
		assertEquals("A*02", tab.convertCell(" hla-a*2 ", 0, 0));
		// A decimal comma becomes a point.
		assertEquals("0.25", tab.convertCell("0,25", 0, 1));
		// 1.5 is an allele frequency above 1, 101 is a phenotype above 100 and "many" is no
		// number, so each gives 0; 100 is allowed and gives Integer.MAX_VALUE.
		assertEquals(0, tab.cellVersion("1.5", 1));
		assertEquals(0, tab.cellVersion("101", 2));
		assertEquals(0, tab.cellVersion("many", 2));
		assertEquals(Integer.MAX_VALUE, tab.cellVersion("100", 2));
		// A named allele with an empty allele frequency fails the line check, while a line with no
		// cells filled passes.
		assertEquals(0, tab.checkLine(new String[] { "A*01:01", "", "50" }, 3));
		assertEquals(Integer.MAX_VALUE, tab.checkLine(new String[] { "", "", "" }, 3));
	}
}
