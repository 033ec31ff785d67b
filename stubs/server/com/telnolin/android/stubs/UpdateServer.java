/*
 * Stand-in for the vendor's update servers (privacy-control data and virus-database files), which
 * can't be had here. An HTTPS server on 127.0.0.1:443 with a certificate for both server names;
 * tests map the names to this machine through jdk.net.hosts.file and trust the certificate through
 * javax.net.ssl.trustStore. It serves what lies in a data folder, read again at every request, and
 * appends each request to access.log there.
 */
package com.telnolin.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	public static final String ACCESS_LOG = "access.log";
	private static final String FILES_PATH = "/files/";
	private static final String BASE_URL = "https://updates.vendor.example" + FILES_PATH;
	private static final Pattern FULL_FILE = Pattern.compile("(androidvdb|androidvdbudb)(\\d{9})\\.vdb");

	private final HttpsServer server;
	private final File dataFolder;

	/**
	 * Starts serving the data folder; the keystore is the PKCS12 file beside this source.
	 */
	public UpdateServer(File dataFolder, File keyStore, String password) throws Exception {
		this.dataFolder = dataFolder;
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Files.write(new File(dataFolder, ACCESS_LOG).toPath(),
				(method + " " + path + (query == null ? "" : "?" + query) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		exchange.getRequestBody().readAllBytes();
		byte[] body = null;
		if (method.equals("POST") && path.equals("/cgi-bin/androidprivacycontrol.pl")) {
			body = read(new File(dataFolder, "privacycontrol.json"));
		} else if (method.equals("GET") && path.startsWith("/cgi-bin/") && path.endsWith(".pl")) {
			body = mainFile().getBytes(StandardCharsets.UTF_8);
		} else if (method.equals("GET") && path.startsWith(FILES_PATH)) {
			String name = path.substring(FILES_PATH.length());
			body = name.contains("/") ? null : read(new File(dataFolder, name));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/**
	 * The main file: the base URL of the full and diff files, and the highest version of each
	 * variant whose full file lies in the data folder.
	 */
	private String mainFile() {
		int plain = -1;
		int udb = -1;
		String[] names = dataFolder.list();
		for (String name : names == null ? new String[0] : names) {
			Matcher matcher = FULL_FILE.matcher(name);
			if (matcher.matches()) {
				int version = Integer.parseInt(matcher.group(2));
				if (matcher.group(1).equals("androidvdb")) {
					plain = Math.max(plain, version);
				} else {
					udb = Math.max(udb, version);
				}
			}
		}
		StringBuilder text = new StringBuilder();
		text.append("<url>\n1\tfull\t").append(BASE_URL).append("\n2\tdiff\t").append(BASE_URL).append("\n</url>\n<up>\n");
		if (plain >= 0) {
			text.append("1\tandroidvdb\t").append(plain).append('\n');
		}
		if (udb >= 0) {
			text.append("2\tandroidvdbudb\t").append(udb).append('\n');
		}
		return text.append("</up>\n").toString();
	}
}
