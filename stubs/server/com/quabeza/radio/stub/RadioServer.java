// Stand-in for the radio's server and the picture hosts the app names (www.bing.com,
// media.example, and radio.example over https for Zorvel's picture), on ports 80 and 443 of
// this machine: runs point those hosts here with -Djdk.net.hosts.file=stubs/hosts and Datos at
// http://localhost/radio/ with -Dradio.server. For https it makes itself a certificate with
// the JDK's keytool, and the JVM it runs in trusts it.
// Its catalogue is stubs/catalogue.sql, kept in a SQLite file; pictures are stubs/pictures.
package com.quabeza.radio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RadioServer {
	private static final File PICTURES = new File("stubs/pictures");
	private static HttpServer server;
	private static HttpsServer secure;
	private static SSLContext tls;
	private static File db;
	private static int minVapp;

	/** Starts afresh from the catalogue; a posted vapp below minVapp (0: none) is answered 9. */
	public static synchronized void start(int minVapp) throws Exception {
		stop();
		RadioServer.minVapp = minVapp;
		db = File.createTempFile("radio-server", ".sqlite");
		db.delete();
		try (Connection c = conn(); Statement s = c.createStatement()) {
			for (String sql : new String(Files.readAllBytes(new File("stubs/catalogue.sql").toPath()),
					StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
				if (!sql.trim().isEmpty()) {
					s.execute(sql);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", RadioServer::handle);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress(443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secure.createContext("/", RadioServer::handle);
		secure.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			secure.stop(0);
			server = null;
		}
	}

	/** A certificate for radio.example, trusted by this JVM's https connections. */
	private static SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("radio-server", ".p12");
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
					"-storepass", "stand-in", "-alias", "radio", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=radio.example", "-ext", "SAN=dns:radio.example").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				keys.load(in, "stand-in".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "stand-in".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}

	private static Connection conn() throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
			form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals("/radio/actualizar")) {
				int vapp = Integer.parseInt(form.getOrDefault("vapp", "0"));
				long version = Long.parseLong(form.getOrDefault("version", "0"));
				String answer = vapp < minVapp ? "9" : version < Long.parseLong(query(
						"select version from datos")) ? "5" : "6";
				send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/radio/sqlite/radio.sqlite.zip")) {
				send(ex, 200, zip());
			} else if (path.equals("/radio/ratings")) {
				String answer = query("select played || ';' || rating from song where idSong=?",
						form.get("song"));
				send(ex, 200, (answer == null ? "-1" : answer).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/radio/statistics")) {
				send(ex, 200, (statistics(form) > 0 ? "1" : "0").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/images/search")) {
				send(ex, 200, searchPage(form.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/pics/")) {
				picture(ex, new File(PICTURES, new File(path).getName()));
			} else if (path.equals("/u/artist_thunder.jpg")) {
				// the fixed addresses of Drakot's and Zorvel's pictures
				picture(ex, new File(PICTURES, "drakot.png"));
			} else if (path.equals("/radio/zorvel_thunder.jpg")) {
				picture(ex, new File(PICTURES, "zorvel.png"));
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (Exception e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A play adds one to the song's plays; a rating (stars) joins the song's or artist's. */
	private static int statistics(Map<String, String> form) throws SQLException {
		String rate = form.get("rate");
		if (rate == null) {
			return update("update song set played=played+1 where idSong=?", form.get("song"));
		}
		String table = form.containsKey("artist") ? "artist" : "song";
		String id = form.containsKey("artist") ? form.get("artist") : form.get("song");
		// rating is in half stars
		return update("update " + table + " set rating=round((rating*numRating+2*?)/(numRating+1)),"
				+ " numRating=numRating+1 where id" + (table.equals("artist") ? "Artist" : "Song")
				+ "=?", Double.parseDouble(rate), id);
	}

	/**
	 * Unlike the public image search, results come only from the files in stubs/pictures. A file
	 * is listed when its name, with dashes read as spaces, appears as whole words in the query.
	 */
	private static String searchPage(String q) {
		StringBuilder page = new StringBuilder("<html><body>\n");
		String[] names = PICTURES.list();
		for (String name : names == null ? new String[0] : names) {
			String words = name.substring(0, name.lastIndexOf('.')).replace('-', ' ');
			if ((" " + q + " ").contains(" " + words + " ")) {
				page.append("<a href=\"http://www.bing.com/pics/").append(name).append("\">")
						.append(words).append("</a>\n");
			}
		}
		// like a real results page, it also links to its next page
		return page.append("<a href=\"http://www.bing.com/images/search?q=").append(q.replace(' ', '+'))
				.append("&amp;first=2\">next</a>\n</body></html>").toString();
	}

	private static byte[] zip() throws Exception {
		File copy = File.createTempFile("radio", ".sqlite");
		copy.delete();
		try (Connection c = conn(); PreparedStatement ps = c.prepareStatement("vacuum into ?")) {
			ps.setString(1, copy.getAbsolutePath());
			ps.execute();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("radio.sqlite"));
			zip.write(Files.readAllBytes(copy.toPath()));
		}
		copy.delete();
		return bytes.toByteArray();
	}

	public static String query(String sql, Object... args) throws SQLException {
		try (Connection c = conn(); PreparedStatement ps = prepare(c, sql, args);
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static int update(String sql, Object... args) throws SQLException {
		try (Connection c = conn(); PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args)
			throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void picture(HttpExchange ex, File file) throws IOException {
		if (file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
