/*
 * Opens one window for all tests in start, with standard error and standard output both caught in
 * one buffer, so that the first test can check that starting logged no exception. The tests share
 * that window and the static MainPanel state, so each one puts back what it changes: help is shown
 * and hidden again, advanced mode is switched back to simple, and every dialog it opens is closed.
 * exit disposes the window, so it gets the largest order value and comes after the others.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main window at start, its Help and File menus and the rows' help buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AFNDToolTest {
	/**
	 * Everything written to either stream while the window was opening.
	 */
	static String startOutput;

	@BeforeAll
	static void start() throws Exception {
		// Both streams are kept so that the finally block puts them back even when start throws.
		PrintStream err = System.err, out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		// Standard output goes to the same capturing stream, so both kinds of text end up in
		// captured.
		System.setOut(System.err);
		try {
			Gui.start(true);
		} finally {
			System.setErr(err);
			System.setOut(out);
		}
		startOutput = captured.toString();
	}

	@Test
	void opensWithFourTabsAndTheAlleleLists() throws Exception {
		// startOutput is passed as the message so that a failure shows the whole start-up log.
		assertFalse(startOutput.contains("Exception"), startOutput);
		assertEquals(4, MainPanel.mainTabPanel.getTabCount());
		assertEquals("Haplotype Frequencies", MainPanel.mainTabPanel.getTitleAt(3));
		// A known allele gives a value above 0 and an unknown one gives 0, which shows that the
		// allele lists were read at start.
		assertTrue(MainPanel.instance.isValid("A*01:01") > 0);
		assertEquals(0, MainPanel.instance.isValid("A*01:99"));
	}

	@Test
	void about() throws Exception {
		Gui.menu("About");
		// Passes if the About dialog holds any label whose text starts with the version text.
		assertNotNull(Gui.find(Gui.dialog("About"), JLabel.class, l -> l.getText().startsWith("Version 1.18")));
		Gui.press("About", "Close");
	}

	@Test
	void showAndHideHelp() throws Exception {
		Gui.menu("Show Help");
		// The check runs on the event thread through Gui.edt, so it reads the panels after the
		// menu action has finished.
		assertTrue(Gui.edt(() -> MainPanel.metaTab.helpPanel.isVisible() && Gui.entry().helpPanel.isVisible()));
		Gui.menu("Hide Help Window");
		// Hiding help also reaches the tab at index 2, not only the visible tab.
		assertFalse(Gui.edt(() -> MainPanel.instance.allTabs.get(2).helpPanel.isVisible()));
	}

	@Test
	void switchBetweenSimpleAndAdvancedMode() throws Exception {
		// start(true) keeps simple mode, in which tab 2 is disabled, and the test ends in simple
		// mode so later tests find it the same way.
		assertFalse(Gui.edt(() -> MainPanel.mainTabPanel.isEnabledAt(2)));
		Gui.menu("Switch to Advanced Mode");
		assertTrue(Gui.edt(() -> !MainPanel.wizardMode && MainPanel.mainTabPanel.isEnabledAt(2)));
		Gui.menu("Switch to Simple Mode");
		assertTrue(Gui.edt(() -> MainPanel.wizardMode && !MainPanel.mainTabPanel.isEnabledAt(2)));
	}

	@Test
	void disableResolvedRawData() throws Exception {
		Gui.menu("Disable Resolved Raw Data");
		// The predicate accepts any text area, so this is the first one found in the dialog.
		JTextArea text = Gui.find(Gui.dialog("Enter Description"), JTextArea.class, t -> true);
		// The text is set on the event thread, and null is returned only because edt takes a
		// Callable.
		Gui.edt(() -> {
			text.setText("Frequencies counted from unambiguous NGS types");
			return null;
		});
		Gui.press("Enter Description", "Proceed without Resolved Raw Data");
		assertFalse(MainPanel.getResolved());
		// The reason typed in the dialog appears in single quotes at the end of the report.
		assertTrue(Entry.getReportString().endsWith("reason = 'Frequencies counted from unambiguous NGS types'"));
	}

	@Test
	void rowHelpButton() throws Exception {
		// Index 2 is the third row of the Data Entry page, the haplotype row, whose help text is
		// checked below.
		Gui.click(Gui.entry().helpButton[2]);
		JTextArea text = Gui.find(Gui.dialog("Help"), JTextArea.class, t -> true);
		assertTrue(text.getText().startsWith("All Haplotypes should be entered"));
		Gui.press("Help", "Ok");
	}

	@Test
	@Order(Integer.MAX_VALUE)
	@SuppressWarnings("removal")
	void exit() throws Exception {
		// An array so the anonymous class can write to it; -1 means no exit has been seen yet.
		int[] status = { -1 };
		// checkPermission allows everything, so only exit is stopped: checkExit records the code
		// and throws, which keeps the test JVM alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			Gui.menu("Exit");
			// Polls until an exit with status 0 has been attempted.
			Gui.waitFor("exit", () -> status[0] == 0);
		} finally {
			// The manager is removed before the assertion, so a failure here cannot leave exits
			// blocked.
			System.setSecurityManager(null);
		}
		// A window that is no longer displayable has been disposed by the exit action.
		assertFalse(Gui.window.isDisplayable());
	}
}
