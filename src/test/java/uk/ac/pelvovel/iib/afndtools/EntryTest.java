/*
 * Opens the window in advanced mode once and writes its files into one temporary folder shared by
 * the static tests. loadAll loads demographic, frequency and haplotype files into rows 0, 1 and 2
 * of the Data Entry page, and Gui.load waits each time until the row shows the file name and the
 * load has ended. The tests then read the status line, the Upload button, the row icons, and the
 * zip built from a valid set.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Data Entry page's check of the three files together, and the zip of them. */
class EntryTest {
	/**
	 * Static, so all tests write into the same folder.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
	}

	/**
	 * The prefix keeps names apart between tests, because Gui.copy uses Files.copy, which fails
	 * when the target already exists.
	 */
	static void loadAll(String prefix, String demographic) throws Exception {
		Gui.load(0, Gui.write(dir, prefix + "demographic.txt", demographic));
		Gui.load(1, Gui.copy(dir, "frequency.txt", prefix + "frequency.txt"));
		Gui.load(2, Gui.copy(dir, "haplotype.txt", prefix + "haplotype.txt"));
	}

	@Test
	void sampleSizeOfALocusWithoutFrequencies() throws Exception {
		String valid = Gui.resource("demographic.txt");
		// Cuts the last two characters off the valid demographic text and ends it with 50, a tab
		// and a newline, so the form reports a DRB1 sample size that the frequency file does not
		// contain.
		loadAll("drb1_", valid.substring(0, valid.length() - 2) + "50\t\n");
		assertEquals("Frequencies and Demographic data do not match.", Gui.status());
		// Upload stays disabled while the files do not agree.
		assertFalse(Gui.edt(() -> Gui.entry().upload.isEnabled()));
		assertTrue(Gui.entry().warnings.contains("Error: Sample size for DRB1 reported, but not present"));
	}

	@Test
	void threeGoodFilesAreValidatedAndZipped() throws Exception {
		loadAll("good_", Gui.resource("demographic.txt"));
		assertEquals("All files have been validated", Gui.status());
		assertTrue(Gui.edt(() -> Gui.entry().upload.isEnabled()));

		Gui.menu("Create a Zip File");
		// The chosen name has no extension, and the zip is expected as submission.zip.
		Gui.choose(new File(dir, "submission"));
		File zip = new File(dir, "submission.zip");
		// Polls, since the zip appears only after the menu action has run.
		Gui.waitFor("the zip", zip::exists);
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				entries.put(e.getName(), new String(in.readAllBytes()));
		}
		// Four entries: the three files under numbered names, and 6_report.txt.
		assertEquals(4, entries.size());
		assertTrue(entries.get("1_good_demographic.txt").startsWith("Scotland Orkney\t"));
		assertTrue(entries.get("2_good_frequency.txt").contains("A*02:01\t0.5\t75"));
		assertTrue(entries.get("3_good_haplotype.txt").contains("A*02:01-B*07:02\t35"));
		assertEquals("Report:\ncount\tA\t48\n", entries.get("6_report.txt"));
	}

	@Test
	void alleleOfAnOlderListGivesTheOldVersionWarning() throws Exception {
		// Both alleles are known, but only from an older allele list, so row 1 shows the warning
		// icon instead of the error icon.
		Gui.load(1, Gui.write(dir, "old.txt",
				"Allele\tAllele Frequency\t% individuals\nC*07:02:01:02\t0.5\t75\nC*07:01:01:01\t0.5\t75\n"));
		assertEquals(Entry.validType.warning, Gui.icon(1));
		assertEquals("Old Version Warning: 3580", Gui.edt(() -> Gui.entry().version[1].getText()));
	}
}
