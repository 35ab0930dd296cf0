/*
 * Starts stubs/StandInServer.java as a child JVM and returns only once it prints its ready line.
 * This lets tests hold it in try-with-resources.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/StandInServer.java as its own process, on this machine's loopback address. */
class StandIn implements AutoCloseable {
	final Process process;

	StandIn(File received, String... settings) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dreceived=" + received.getAbsolutePath());
		command.addAll(Arrays.asList(settings));
		command.add("stubs/StandInServer.java");
		// Runs in the basedir folder so the relative stubs path resolves; stderr is merged into
		// the same read.
		process = new ProcessBuilder(command).directory(new File(System.getProperty("basedir")))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String said = "";
		// A null line means the process ended before it became ready; the output so far goes into
		// the exception.
		for (String line = out.readLine(); line == null || !line.startsWith("stand-in listening"); line = out.readLine())
			if (line == null)
				throw new IllegalStateException("the stand-in did not start:\n" + said);
			else
				said += line + "\n";
		// Keeps reading the output on a daemon thread so a full pipe cannot stall the server.
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	public void close() throws Exception {
		// Waits for the process to end so the next StandIn can bind the same ports.
		process.destroy();
		process.waitFor();
	}
}
