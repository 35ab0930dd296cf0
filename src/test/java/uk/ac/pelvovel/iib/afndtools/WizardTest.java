/*
 * Runs the GUI in simple mode and saves a filled form. It then checks that one dialog asks for the
 * frequencies, the next for the haplotypes, and a last one says all is checked.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Simple mode asks for each file of this build in turn. */
class WizardTest {
	@TempDir
	static File dir;

	static String text(String title) throws Exception {
		return (String) Gui.find(Gui.dialog(title), JOptionPane.class, p -> true).getMessage();
	}

	@Test
	void asksForFrequenciesThenHaplotypesThenFinishes() throws Exception {
		// Here true, unlike in the other tests, starts the mode under test.
		Gui.start(true);
		Gui.click(Gui.entry().editButton[0]);
		Gui.fillForm();
		Gui.click(MainPanel.metaTab.saveButton);
		Gui.choose(new File(dir, "demographic.txt"));
		assertTrue(text("Allele Frequency Data Required").startsWith("Please enter the Allele Frequencies"));
		Gui.press("Allele Frequency Data Required", "OK");
		Gui.load(1, Gui.copy(dir, "frequency.txt", "frequency.txt"));
		// This title starts with a space and must be matched exactly as written.
		assertTrue(text(" Haplotype Frequency Data Required").startsWith("Please enter the Haplotype Frequencies"));
		Gui.press(" Haplotype Frequency Data Required", "OK");
		Gui.load(2, Gui.copy(dir, "haplotype.txt", "haplotype.txt"));
		assertTrue(text("Finished").startsWith("All data has been checked."));
		Gui.press("Finished", "OK");
	}
}
