/*
 * Checks MainPanel's allele lookups on the shared instance: version numbers, suffix handling and
 * NMDP code expansion.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The allele-list and NMDP lookups that every check rests on. */
class MainPanelTest {
	static MainPanel panel;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
		panel = MainPanel.instance;
	}

	@Test
	void alleleVersions() {
		assertEquals(3590, panel.latestVersion());
		// isValid ignores case and trailing spaces and accepts the short A*01. It gives 3580 for
		// C*07:02:01:02 and 0 for an allele it cannot find.
		assertEquals(3590, panel.isValid("a*01:01:01:01 "));
		assertEquals(3590, panel.isValid("A*01"));
		assertEquals(3580, panel.isValid("C*07:02:01:02"));
		assertEquals(0, panel.isValid("C*07:02:01:03"));
	}

	@Test
	void suffixes() {
		// The N is dropped from a two-field name but kept on a four-field one; the Q is kept.
		assertEquals("A*01:01", panel.checkSuffix("A*01:01N"));
		assertEquals("A*01:01:01:02N", panel.checkSuffix("a*01:01:01:02N"));
		assertEquals("B*08:01Q", panel.checkSuffix("B*08:01Q"));
	}

	@Test
	void nmdpCodes() {
		// The second argument goes in front of a code written without its locus; unknown codes
		// come back unchanged.
		assertEquals("A*01:01/A*01:02", panel.nmdpConvert("A*01:AB", ""));
		assertEquals("A*01:01/A*01:02", panel.nmdpConvert("01:AB", "A*"));
		assertEquals("A*XX", panel.nmdpConvert("A*XX", ""));
		assertEquals("A*01:ZZ", panel.nmdpConvert("A*01:ZZ", ""));
		assertEquals("01:01:01:01/01:01:01:02N", panel.nmdpConvert("A*01:01:01G", ""));
	}
}
