/*
 * Puts an outdated hla_nom_p.txt into the working folder so that starting the program offers a
 * download, answers Yes, and checks that each file in FILES then matches, byte for byte, the copy
 * bundled under /data. A second server then sends only the first line of a file and breaks the
 * connection, and the test checks that no part of that file is left. The finally block deletes all
 * the files so later tests do not start from them.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Old IMGT data in the working folder brings the offer to download new data at start. */
class DownloadTest {
	/**
	 * The files compared after the download and removed at the end.
	 */
	static final String[] FILES = { "alpha.v3.txt", "Allelelist_history.txt", "Allelelist.txt", "hla_nom_g.txt",
			"hla_nom_p.txt" };

	@Test
	void oldDataIsReplacedByTheDownloadAtStart() throws Exception {
		File work = new File(System.getProperty("user.dir"));
		Files.writeString(new File(work, "hla_nom_p.txt").toPath(),
				"# file: hla_nom_p.txt\n# date: 2020-01-01\nA*;01:01:01:01;01:01P\n");
		try (StandIn server = new StandIn(new File(work, "received"))) {
			// invokeLater, not invokeAndWait, because the download question is a modal dialog and
			// would block this thread.
			SwingUtilities.invokeLater(AFNDTool::createAndShowGUI);
			Gui.press("Download request", "Yes");
			Gui.waitFor("the window", () -> AFNDTool.Instance != null);
			// Each downloaded file must equal the bundled resource of the same name.
			for (String name : FILES)
				assertArrayEquals(Gui.class.getResourceAsStream("/data/" + name).readAllBytes(),
						Files.readAllBytes(new File(work, name).toPath()), name);
			assertTrue(MainPanel.instance.isValid("A*01:01") > 0);
			// a download cut short leaves no part of its file, so the bundled one is read instead
			HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			// The handler announces a body of unknown length, sends one line, flushes it and then
			// throws, so the client sees the transfer cut off mid-file.
			cut.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("# file: Allelelist_history.txt\n".getBytes());
				exchange.getResponseBody().flush();
				throw new IOException("connection lost");
			});
			cut.start();
			// The FTP proxy port is pointed at the cutting server, so the downloadFiles call below
			// connects to it.
			System.setProperty("ftp.proxyPort", "" + cut.getAddress().getPort());
			MainPanel.instance.downloadFiles(new JLabel());
			cut.stop(0);
			// The half-received Allelelist_history.txt must not remain in the working folder.
			assertFalse(new File(work, "Allelelist_history.txt").exists());
		} finally {
			for (String name : FILES)
				new File(work, name).delete();
		}
	}
}
