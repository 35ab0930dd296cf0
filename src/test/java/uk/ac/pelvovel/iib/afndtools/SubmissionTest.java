/*
 * Runs the upload tool against a StandIn server kept in a fresh folder for each test. It covers
 * the LOG reply shown at start, an upload in parts of three loaded files plus the validation
 * report, and a user's error report. loadAll requires the all-validated status before anything is
 * sent. Each server numbers submissions from its own empty folder, so the files land under id 1.
 */
package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up message, the upload and the error report, against the stand-in server. */
class SubmissionTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		Gui.start(false);
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/**
	 * Row 0 takes the demographic copy, row 1 the frequency copy and row 2 the haplotype text.
	 */
	static File[] loadAll(String prefix, String haplotypes) throws Exception {
		File[] files = { Gui.copy(dir, "demographic.txt", prefix + "demographic.txt"),
				Gui.copy(dir, "frequency.txt", prefix + "frequency.txt"), Gui.write(dir, prefix + "haplotype.txt", haplotypes) };
		for (int row = 0; row < 3; row++)
			Gui.load(row, files[row]);
		assertEquals("All files have been validated", Gui.status());
		return files;
	}

	static String output() throws Exception {
		return Gui.edt(() -> Gui.entry().uploader.output.getText());
	}

	@Test
	void startUpMessageIsShownWhenTheServerHasOne() throws Exception {
		// The log setting makes LOG answer MESSAGE with two lines, and the first must appear in a
		// dialog.
		try (StandIn server = new StandIn(new File(dir, "log"), "-Dlog=MESSAGE,New allele lists are out,Please update")) {
			// Runs on its own thread so the test can press Close on the dialog and then join.
			Thread splash = new Thread(() -> new Splash(Gui.window));
			splash.start();
			assertNotNull(Gui.find(Gui.dialog("Information Message"), JLabel.class,
					l -> l.getText().equals("New allele lists are out")));
			Gui.press("Information Message", "Close");
			splash.join();
		}
		// With the default OK reply, no Information Message dialog may be showing.
		try (StandIn server = new StandIn(new File(dir, "log2"))) {
			new Splash(Gui.window);
			assertFalse(Arrays.stream(Window.getWindows())
					.anyMatch(w -> w.isShowing() && w instanceof Dialog && "Information Message".equals(((Dialog) w).getTitle())));
		}
	}

	@Test
	void uploadSendsTheFilesInPartsAndTheReport() throws Exception {
		StringBuilder haplotypes = new StringBuilder("Haplotype\tFrequency\n");
		// 5 × 5 × 4 × 4 = 400 haplotypes at 0.25 each sum to 100, which gives a 401-line file with
		// the header.
		for (String a : new String[] { "A*01:01", "A*02:01", "A*03:01", "A*11:01", "A*24:02" })
			for (String b : new String[] { "B*07:02", "B*08:01", "B*15:01", "B*35:01", "B*44:02" })
				for (String c : new String[] { "C*03:04", "C*04:01", "C*07:01", "C*07:02" })
					for (String drb1 : new String[] { "DRB1*01:01", "DRB1*03:01", "DRB1*04:01", "DRB1*15:01" })
						haplotypes.append(a + "-" + b + "-" + c + "-" + drb1 + "\t0.25\n");
		File received = new File(dir, "upload");
		try (StandIn server = new StandIn(received)) {
			File[] files = loadAll("up_", haplotypes.toString());
			Gui.click(Gui.entry().upload);
			Gui.waitFor("the upload", () -> Gui.entry().uploader.output.getText().contains("Successful File Upload confirmed."));
			// 257 to 401 is the final part of those 401 lines.
			assertTrue(output().contains("Sending lines: 257 to 401"));
			File submission = new File(received, "1");
			// The stored names carry the numbers 1, 4 and 5 in front of the loaded names.
			assertEquals(read(files[0]), read(new File(submission, "1_up_demographic.txt")));
			assertEquals(read(files[1]), read(new File(submission, "4_up_frequency.txt")));
			assertEquals(read(files[2]), read(new File(submission, "5_up_haplotype.txt")));
			assertEquals("Report:\nPerforming pre-submission validation\ncount\tA\t48\n", read(new File(submission, "report.txt")));
		}
	}

	@Test
	void errorReportSendsTheOriginalsAndGivesAReference() throws Exception {
		File received = new File(dir, "report");
		try (StandIn server = new StandIn(received)) {
			File[] files = loadAll("err_", Gui.resource("haplotype.txt"));
			Gui.menu("Send Error report");
			// Picks the dialog's editable text area to hold the description.
			JTextArea text = Gui.find(Gui.dialog("Error reporting"), JTextArea.class, JTextArea::isEditable);
			Gui.edt(() -> {
				text.setText("The haplotype sums look wrong");
				return null;
			});
			Gui.press("Error reporting", "Send Error Report");
			Gui.waitFor("the report", () -> Gui.entry().uploader.output.getText().contains("Our Error reference number is: E1."));
			File submission = new File(received, "1");
			assertEquals(read(files[2]), read(new File(submission, "5_err_haplotype.txt")));
			// The stored report starts with the typed description, followed by the usual report.
			assertTrue(read(new File(submission, "report.txt")).startsWith("ERROR : The haplotype sums look wrong\nReport:\n"));
		}
	}
}
