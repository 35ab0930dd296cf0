// STAND-IN, not the real service: a small replacement for the outside servers that the upload
// tool calls, for running and testing it on a machine that cannot reach them.
// - the submission server (UploadWindow.URLstring, https POST of one URL-encoded command):
//   LOG, NEW, APPEND, SUBMIT and REPORT, with the uploaded files kept per submission id;
// - the five data downloads of MainPanel (https, http, and ftp through an http proxy), served
//   from the bundled data files.
// It listens on this machine's loopback address at ports 80 and 443 (run it as root), from the
// project folder:  java stubs/StandInServer.java
// Settings (system properties, given before the file name):
//   -Dlog=WORD,line,line   reply to LOG, which the program shows at start (default: OK, nothing shown)
//   -Dreceived=FOLDER      where uploads are kept (default: stubs/received)
//   -Ddata=FOLDER          what the downloads serve (default: src/main/resources/data)
// At its first start it makes its key store (stubs/stand-in.p12) and the trust store that the
// program needs (stubs/truststore.p12, password stand-in) with the JDK's keytool.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {
	static final String PASSWORD = "stand-in";
	static final String HOSTS = "dns:www.allelefrequencies.net,dns:afnd-test.example,dns:hml.nmdp.org";
	static File received = new File(System.getProperty("received", "stubs/received"));
	static File data = new File(System.getProperty("data", "src/main/resources/data"));
	static AtomicInteger nextId;

	public static void main(String[] args) throws Exception {
		received.mkdirs();
		nextId = new AtomicInteger(received.list().length + 1);
		File keys = new File("stubs/stand-in.p12");
		if (!keys.exists())
			makeKeys(keys);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keys, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/submit/ProcessSubmit.aspx", StandInServer::submit);
			server.createContext("/", StandInServer::download);
			server.start();
		}
		System.out.println("stand-in listening on ports 80 and 443, keeping uploads in " + received);
	}

	static void makeKeys(File keys) throws Exception {
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		File cert = new File(keys.getParent(), "stand-in.crt");
		run(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", keys.getPath(),
				"-storepass", PASSWORD);
		run(keytool, "-exportcert", "-alias", "stand-in", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-rfc",
				"-file", cert.getPath());
		run(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", new File(keys.getParent(), "truststore.p12").getPath(), "-storepass", PASSWORD);
	}

	static void run(String... command) throws Exception {
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
			throw new IOException("failed: " + String.join(" ", command));
	}

	/** One command per post: its name on the first line, its arguments on the next ones. */
	static void submit(HttpExchange exchange) throws IOException {
		String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
				StandardCharsets.UTF_8);
		String[] lines = body.split("\n", -1);
		String reply;
		switch (lines[0]) {
		case "LOG":
			reply = System.getProperty("log", "OK");
			break;
		case "NEW":
			reply = "" + nextId.getAndIncrement();
			new File(received, reply).mkdirs();
			break;
		case "APPEND":
			reply = append(lines);
			break;
		case "SUBMIT":
		case "REPORT":
			reply = confirm(lines);
			break;
		default:
			reply = "ERROR unknown command " + lines[0];
		}
		System.out.println(lines[0] + (lines.length > 1 ? " " + lines[1] : "") + " -> " + reply);
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	/** APPEND, file name, id, then the lines to add to that file. */
	static String append(String[] lines) throws IOException {
		File folder = new File(received, lines[2]);
		if (!folder.isDirectory())
			return "ERROR unknown id " + lines[2];
		try (FileWriter out = new FileWriter(new File(folder, new File(lines[1]).getName()), true)) {
			for (int i = 3; i < lines.length - 1; i++)
				out.write(lines[i] + "\n");
		}
		return "OK";
	}

	/** SUBMIT or REPORT, id, email, then a name and a length for each file: OK when all have arrived. */
	static String confirm(String[] lines) {
		File folder = new File(received, lines[1]);
		if (!folder.isDirectory())
			return "ERROR unknown id " + lines[1];
		String missing = "";
		for (int i = 3; i + 1 < lines.length; i += 2)
			if (lines[i].length() > 0 && !new File(folder, lines[i]).exists())
				missing += " " + lines[i];
		return missing.isEmpty() ? "OK" : "ERROR missing" + missing;
	}

	/** A data file by the last part of its path; alpha.v3.zip is alpha.v3.txt, zipped. */
	static void download(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File file = new File(data, name.replace(".zip", ".txt"));
		if (!file.isFile()) {
			send(exchange, 404, ("no " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (name.endsWith(".zip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(bytes);
			}
			bytes = zipped.toByteArray();
		}
		System.out.println("download " + exchange.getRequestURI());
		send(exchange, 200, bytes);
	}

	static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
