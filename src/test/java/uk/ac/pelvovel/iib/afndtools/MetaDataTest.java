/*
 * Drives the MetaData form through Data Entry row 0, the File menu and direct field validation.
 * The round trip fills the form, saves it, clears the row and loads the file back. Along the way
 * it checks the saved text against the bundled demographic.txt and checks the row's icon. A field
 * problem shows as a red inner line of that field's compound border, which frame reads.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Demographic Data form, driven through the Data Entry row and the File menu. */
class MetaDataTest {
	@TempDir
	static File dir;
	static MetaData tab;
	static String valid;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
		tab = MainPanel.metaTab;
		// The exact text that Gui.fillForm followed by a save must produce, and the base that the
		// other tests alter.
		valid = Gui.resource("demographic.txt");
	}

	/**
	 * Assumes each field's border is a CompoundBorder whose inside part is a LineBorder; either
	 * cast fails otherwise.
	 */
	Color frame(MetaData.EditType field) throws Exception {
		return Gui.edt(() -> ((LineBorder) ((CompoundBorder) field.getField().getBorder()).getInsideBorder())
				.getLineColor());
	}

	@Test
	void fillSaveClearAndLoadBack() throws Exception {
		Gui.click(Gui.entry().editButton[0]);
		// The edit button must switch the main tabs to index 1 before the form is filled.
		Gui.waitFor("the form", () -> MainPanel.mainTabPanel.getSelectedIndex() == 1);
		Gui.fillForm();
		Gui.click(tab.saveButton);
		File saved = new File(dir, "saved.txt");
		Gui.choose(saved);
		Gui.waitFor("the saved file on the row", () -> "saved.txt".equals(Gui.entry().fileNames[0].getText()));
		assertEquals(valid, Files.readString(saved.toPath()));
		assertEquals(Entry.validType.ok, Gui.icon(0));

		Gui.click(Gui.entry().clearButton[0]);
		Gui.waitFor("the cleared row", () -> Gui.entry().fileNames[0].getText().isEmpty());
		assertNull(Gui.icon(0));

		Gui.edt(() -> {
			tab.form[0].setText("Somewhere else");
			return null;
		});
		Gui.load(0, saved);
		assertEquals("Scotland Orkney", Gui.edt(() -> tab.form[0].getText()));
		assertEquals(Entry.validType.ok, Gui.icon(0));

		Gui.menuLoad("Load Demographic Data", 0, Gui.copy(dir, "demographic.txt", "menu.txt"));
		assertEquals(Entry.validType.ok, Gui.icon(0));
	}

	@Test
	void badAndEmptyFieldsAreFramedRed() throws Exception {
		// Putting text that is no address in the email field and emptying the Rural field,
		// form[16], must make the load an error.
		Gui.load(0, Gui.write(dir, "bad.txt",
				valid.replace("author@lab.example\t", "not an address\t").replace("Rural\t", "\t")));
		assertEquals(Entry.validType.error, Gui.icon(0));
		assertEquals(Color.RED, frame(tab.emailEnter));
		assertEquals(Color.RED, frame(tab.form[16]));
		assertEquals(Color.WHITE, frame(tab.form[0]));
	}

	@Test
	void aSaveThatCannotBeWrittenIsReported() throws Exception {
		// With no current file, the save goes through the chooser. A path inside a folder that
		// does not exist cannot be written, so a File Error dialog appears, file stays null and
		// the row keeps its old name.
		Gui.edt(() -> tab.file = null);
		Gui.fillForm();
		Gui.click(tab.saveButton);
		Gui.choose(new File(dir, "missing/unsaved.txt"));
		Gui.press("File Error", "OK");
		assertNull(tab.file);
		assertFalse("unsaved.txt".equals(Gui.edt(() -> Gui.entry().fileNames[0].getText())));
	}

	/**
	 * Puts the text in the field, then runs the field's own validate through Gui.edt.
	 */
	static boolean accepts(MetaData.EditType field, String text) throws Exception {
		return Gui.edt(() -> {
			field.setText(text);
			return field.validate();
		});
	}

	@Test
	void fieldChecks() throws Exception {
		assertFalse(accepts(tab.form[0], "Abc"));
		// form[0] needs at least four characters.
		assertTrue(accepts(tab.form[0], "Abcd"));
		assertTrue(accepts(tab.emailEnter, "a.b@lab.example"));
		assertTrue(accepts(tab.emailEnter, "A.B@Lab.example"));
		// Only a single address is accepted, and an empty one fails.
		assertFalse(accepts(tab.emailEnter, "a@lab.example, b@lab.example"));
		assertFalse(accepts(tab.emailEnter, ""));
		assertFalse(accepts(tab.sampleSizeEntry, "12.5"));
		assertFalse(accepts(tab.sampleSizeEntry, ""));
		assertFalse(accepts(tab.form[4], ""));// latitude
		assertTrue(accepts(tab.form[4], "58.5"));
		// form[5] may stay empty, but text such as x fails.
		assertTrue(accepts(tab.form[5], ""));
		assertFalse(accepts(tab.form[5], "x"));
		assertFalse(accepts(tab.form[6], " "));// N or S
		assertFalse(accepts(tab.form[20], ""));// methods
		assertTrue(accepts(tab.form[20], "NGS SBT"));
		// Validating also rewrites the methods as "SBT NGS".
		assertEquals("SBT NGS", Gui.edt(() -> tab.form[20].getText()));
		assertFalse(accepts(tab.CountB, "x"));
		assertTrue(accepts(tab.CountB, ""));
		assertFalse(accepts(tab.setRegion, "Please select a region"));
	}

	@Test
	void countrySetsItsRegion() throws Exception {
		Gui.edt(() -> {
			tab.form[3].setText("Japan");
			return null;
		});
		assertEquals("North-East Asia", Gui.edt(() -> tab.setRegion.getText()));
		assertEquals("North-East Asia", MetaData.regionSelected);
	}
}
