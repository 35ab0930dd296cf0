package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Old IMGT data in the working folder brings the offer to download new data at start. */
class DownloadTest {
	static final String[] FILES = { "alpha.v3.txt", "Allelelist_history.txt", "Allelelist.txt", "hla_nom_g.txt",
			"hla_nom_p.txt" };

	@Test
	void oldDataIsReplacedByTheDownloadAtStart() throws Exception {
		File work = new File(System.getProperty("user.dir"));
		Files.writeString(new File(work, "hla_nom_p.txt").toPath(),
				"# file: hla_nom_p.txt\n# date: 2020-01-01\nA*;01:01:01:01;01:01P\n");
		try (StandIn server = new StandIn(new File(work, "received"))) {
			SwingUtilities.invokeLater(AFNDTool::createAndShowGUI);
			Gui.press("Download request", "Yes");
			Gui.waitFor("the window", () -> AFNDTool.Instance != null);
			for (String name : FILES)
				assertArrayEquals(Gui.class.getResourceAsStream("/data/" + name).readAllBytes(),
						Files.readAllBytes(new File(work, name).toPath()), name);
			assertTrue(MainPanel.instance.isValid("A*01:01") > 0);
		} finally {
			for (String name : FILES)
				new File(work, name).delete();
		}
	}
}
