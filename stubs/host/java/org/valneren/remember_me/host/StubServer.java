package org.valneren.remember_me.host;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.rules.ExternalResource;

/**
 * Stand-in (test host only) for the app's servers: one HTTPS server on 127.0.0.1:443 (the JDK's
 * com.sun.net.httpserver) answering for the names stubs/hosts maps there (read through
 * -Djdk.net.hosts.file), with the key store stubs/keys.sh makes beside the client's trust store
 * (-Djavax.net.ssl.trustStore; made here when missing).
 * <ul>
 * <li>GET bible.app.example/patterns/?lang=xx: stubs/host/patterns/xx.xml (xx_YY falls back to xx;
 * an unknown language gets no versions), as the file is;</li>
 * <li>GET bible.app.example/patterns/update: the update number of stubs/host/patterns/update.txt
 * as plain text;</li>
 * <li>GET api.example/synchronize?device=&amp;since= (sync.SyncService through xml.SaxParser): XML
 * with the user's account values, if any were posted, and the verses stored after since (server
 * time, ms), sorted by reference, then source, ignoring case, a missing source first;</li>
 * <li>POST server.example/synchronize (sync.PostService, form fields): stores the verse by
 * reference and source, ignoring case, or the account values when there is no reference; a copy
 * older (db_modified) than the stored one is not taken;</li>
 * <li>GET server.example/sync_scores?device=&amp;since= (scores.SyncScores): a JSON array of rows
 * [day, refsrc, score, db_modified] stored after since, oldest db_modified first; POST stores such
 * rows (one per day and refsrc, as ScoreDAO keeps them).</li>
 * </ul>
 * Every sync request needs a "session=" cookie (any value is a user with a store of its own), else
 * it gets 401. Use it as a JUnit rule ({@code @Rule public StubServer server = new StubServer();})
 * or through start() and stop(). Each start begins with an empty store; the static methods below
 * read and fill it as another device would.
 */
public class StubServer extends ExternalResource {

	private static final String DEBUG_TAG = "rm.StubServer";

	/**
	 * System property holding the running HttpServer: each Robolectric sandbox loads its own copy of
	 * this class, while the port is one per JVM.
	 */
	private static final String RUNNING = "org.valneren.remember_me.host.StubServer";

	private static final String PASSWORD = "changeit";

	/**
	 * The verse fields of the sync XML, as xml.SaxHandler reads them.
	 */
	private static final String[] VERSE_FIELDS = {"reference", "source", "topic", "passage", "review",
			"level", "due", "committed", "db_modified", "db_status", "sets"};

	/**
	 * What the server keeps of a row besides its fields: when it stored it.
	 */
	private static final String CHANGED = "_changed";

	private static class User {
		final Map<String, Map<String, String>> verses = new HashMap<>();
		Map<String, String> account;
		final Map<String, Object[]> scores = new LinkedHashMap<>();
	}

	private static final Map<String, User> sUsers = new HashMap<>();

	private static volatile int sFailWith;
	private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

	@Override
	protected void before() {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	/**
	 * Starts the server with an empty store, replacing one still running.
	 */
	public static synchronized void start() {
		stop();
		synchronized (sRequests) {
			sRequests.clear();
		}
		synchronized (sUsers) {
			sUsers.clear();
		}
		sFailWith = 0;
		try {
			HttpsServer server = HttpsServer.create();
			bind(server);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext("/", StubServer::handle);
			server.start();
			System.getProperties().put(RUNNING, server);
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("StubServer cannot start", e);
		}
	}

	/**
	 * Another test JVM on this machine (test runs side by side) may hold the port for a while.
	 */
	private static void bind(HttpServer server) throws IOException {
		long deadline = System.currentTimeMillis() + 300000;
		while (true) {
			try {
				server.bind(new InetSocketAddress("127.0.0.1", 443), 0);
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					throw new IOException(interrupted);
				}
			}
		}
	}

	public static synchronized void stop() {
		Object running = System.getProperties().remove(RUNNING);
		if (running instanceof HttpServer) {
			((HttpServer) running).stop(0);
		}
	}

	/**
	 * From now on every request is answered with this HTTP status and no body; 0 serves normally.
	 */
	public static void failWith(int status) {
		sFailWith = status;
	}

	/**
	 * The requests served since start, each as "METHOD host/path?query".
	 */
	public static List<String> requests() {
		synchronized (sRequests) {
			return new ArrayList<>(sRequests);
		}
	}

	// region store

	/**
	 * The user's verses as the server holds them (deleted ones too), in the order it sends them.
	 */
	public static List<Map<String, String>> verses(String session) {
		synchronized (sUsers) {
			List<Map<String, String>> result = new ArrayList<>();
			for (Map<String, String> verse : sortedVerses(user(session), Long.MIN_VALUE)) {
				Map<String, String> copy = new LinkedHashMap<>(verse);
				copy.remove(CHANGED);
				result.add(copy);
			}
			return result;
		}
	}

	/**
	 * Stores a verse as if posted by another device: field names and values in turn.
	 */
	public static void putVerse(String session, String... fields) {
		synchronized (sUsers) {
			storeVerse(user(session), pairs(fields));
		}
	}

	/**
	 * The user's account values, or null when none were posted.
	 */
	public static Map<String, String> account(String session) {
		synchronized (sUsers) {
			Map<String, String> account = user(session).account;
			return (account == null) ? null : new LinkedHashMap<>(account);
		}
	}

	/**
	 * Stores account values (keys of Account.overwrite) as if posted by another device.
	 */
	public static void putAccount(String session, String... values) {
		synchronized (sUsers) {
			storeAccount(user(session), pairs(values));
		}
	}

	/**
	 * The user's score rows, oldest first, each as "day|refsrc|score|db_modified".
	 */
	public static List<String> scores(String session) {
		synchronized (sUsers) {
			List<String> result = new ArrayList<>();
			for (Object[] row : sortedScores(user(session), Long.MIN_VALUE)) {
				result.add(row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3]);
			}
			return result;
		}
	}

	/**
	 * Stores a score row as if posted by another device.
	 */
	public static void putScore(String session, String day, String refsrc, int score, long dbModified) {
		synchronized (sUsers) {
			storeScore(user(session), day, refsrc, score, dbModified);
		}
	}

	private static Map<String, String> pairs(String[] keyValues) {
		Map<String, String> result = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			result.put(keyValues[i], keyValues[i + 1]);
		}
		return result;
	}

	private static User user(String session) {
		User user = sUsers.get(session);
		if (user == null) {
			user = new User();
			sUsers.put(session, user);
		}
		return user;
	}

	private static long number(String text) {
		try {
			return (text == null) ? 0 : Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String verseKey(Map<String, String> verse) {
		String source = verse.get("source");
		return verse.get("reference").toLowerCase() + "\n" + (source == null ? "" : source.toLowerCase());
	}

	/**
	 * Newer db_modified wins; an equal one replaces the stored copy.
	 */
	private static void storeVerse(User user, Map<String, String> fields) {
		String key = verseKey(fields);
		Map<String, String> old = user.verses.get(key);
		if (old != null && number(old.get("db_modified")) > number(fields.get("db_modified"))) {
			return;
		}
		Map<String, String> verse = new LinkedHashMap<>(fields);
		verse.put(CHANGED, Long.toString(System.currentTimeMillis()));
		user.verses.put(key, verse);
	}

	private static void storeAccount(User user, Map<String, String> values) {
		if (user.account != null && number(user.account.get("db_modified")) > number(values.get("db_modified"))) {
			return;
		}
		user.account = new LinkedHashMap<>(values);
	}

	/**
	 * The first row of a day and refsrc stays.
	 */
	private static void storeScore(User user, String day, String refsrc, int score, long dbModified) {
		String key = day + "\n" + refsrc;
		if (!user.scores.containsKey(key)) {
			user.scores.put(key, new Object[]{day, refsrc, score, dbModified, System.currentTimeMillis()});
		}
	}

	/**
	 * Verses stored after since, by reference, then source, ignoring case, a missing source first
	 * (the order SyncService's merge walks).
	 */
	private static List<Map<String, String>> sortedVerses(User user, long since) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> verse : user.verses.values()) {
			if (number(verse.get(CHANGED)) > since) {
				result.add(verse);
			}
		}
		Collections.sort(result, (a, b) -> {
			int comp = a.get("reference").compareToIgnoreCase(b.get("reference"));
			if (comp == 0) {
				String sa = a.get("source");
				String sb = b.get("source");
				if (sa == null || sb == null) {
					comp = (sa == null ? 0 : 1) - (sb == null ? 0 : 1);
				} else {
					comp = sa.compareToIgnoreCase(sb);
				}
			}
			return comp;
		});
		return result;
	}

	/**
	 * Score rows stored after since, oldest db_modified first (the order SyncScores' merge walks).
	 */
	private static List<Object[]> sortedScores(User user, long since) {
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : user.scores.values()) {
			if ((Long) row[4] > since) {
				result.add(row);
			}
		}
		result.sort((a, b) -> Long.compare((Long) a[3], (Long) b[3]));
		return result;
	}

	// endregion

	// region files

	/**
	 * The stubs directory: where the hosts file is, else ./stubs.
	 */
	static File stubsDir() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		return (hosts != null) ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs");
	}

	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		File dir = (trustStore != null) ? new File(trustStore).getAbsoluteFile().getParentFile() : new File("target/stubs");
		File keyStoreFile = new File(dir, "server.p12");
		if (!keyStoreFile.exists() || !new File(dir, "trust.p12").exists()) {
			makeKeys(dir);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Runs stubs/keys.sh, as the build does, for runs outside Maven.
	 */
	private static void makeKeys(File dir) throws IOException {
		Process process = new ProcessBuilder("bash", new File(stubsDir(), "keys.sh").getPath(), dir.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (process.waitFor() != 0) {
				throw new IOException("keys.sh failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// endregion

	// region HTTP

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = (host == null) ? "" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String method = exchange.getRequestMethod();
		sRequests.add(method + " " + host + path + (query == null ? "" : "?" + query));
		Log.v(DEBUG_TAG, method + " " + host + path);
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> params = parseForm(query);
			if (sFailWith != 0) {
				respond(exchange, sFailWith, null, null);
			} else if (host.equals("bible.app.example") && path.equals("/patterns/update") && method.equals("GET")) {
				respond(exchange, 200, "text/plain", readFile(new File(stubsDir(), "host/patterns/update.txt")).trim());
			} else if (host.equals("bible.app.example") && path.equals("/patterns/") && method.equals("GET")) {
				respond(exchange, 200, "text/xml; charset=UTF-8", patterns(params.get("lang")));
			} else if (!(host.equals("api.example") && path.equals("/synchronize") && method.equals("GET"))
					&& !(host.equals("server.example") && path.equals("/synchronize") && method.equals("POST"))
					&& !(host.equals("server.example") && path.equals("/sync_scores"))) {
				respond(exchange, 404, null, null);
			} else if (session(exchange) == null) {
				respond(exchange, 401, null, null);
			} else {
				synchronized (sUsers) {
					User user = user(session(exchange));
					String answer;
					String type = "text/plain";
					if (path.equals("/sync_scores")) {
						if (method.equals("POST")) {
							JSONArray rows = new JSONArray(new String(body, StandardCharsets.UTF_8));
							for (int i = 0; i < rows.length(); i++) {
								JSONArray row = rows.getJSONArray(i);
								storeScore(user, row.getString(0), row.getString(1), row.getInt(2), row.getLong(3));
							}
							answer = "ok";
						} else {
							answer = scoresJson(user, number(params.get("since")));
							type = "application/json";
						}
					} else if (method.equals("POST")) {
						Map<String, String> fields = parseForm(new String(body, StandardCharsets.UTF_8));
						fields.remove("device");
						String reference = fields.get("reference");
						if (reference != null && !reference.isEmpty()) {
							storeVerse(user, fields);
						} else {
							storeAccount(user, fields);
						}
						answer = "ok";
					} else {
						answer = syncXml(user, number(params.get("since")));
						type = "text/xml; charset=UTF-8";
					}
					respond(exchange, 200, type, answer);
				}
			}
		} catch (RuntimeException | IOException | JSONException e) {
			Log.v(DEBUG_TAG, e.toString());
			respond(exchange, 500, null, null);
		}
	}

	/**
	 * The value of the request's session cookie, or null.
	 */
	private static String session(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
			for (String cookie : header.split(";\\s*")) {
				if (cookie.startsWith("session=") && cookie.length() > 8) {
					return cookie.substring(8);
				}
			}
		}
		return null;
	}

	private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		// Closed after each exchange, so no client keeps a connection to a server of an earlier test.
		exchange.getResponseHeaders().set("Connection", "close");
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Form fields or query parameters in their order; a key without "=" has an empty value.
	 */
	static Map<String, String> parseForm(String form) {
		Map<String, String> result = new LinkedHashMap<>();
		if (form == null || form.isEmpty()) {
			return result;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	// endregion

	// region sync

	private static String syncXml(User user, long since) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sync>");
		if (user.account != null) {
			xml.append("<account>");
			for (Map.Entry<String, String> value : user.account.entrySet()) {
				element(xml, value.getKey(), value.getValue());
			}
			xml.append("</account>");
		}
		for (Map<String, String> verse : sortedVerses(user, since)) {
			xml.append("<verse>");
			for (String field : VERSE_FIELDS) {
				if (verse.containsKey(field)) {
					element(xml, field, verse.get(field));
				}
			}
			xml.append("</verse>");
		}
		return xml.append("</sync>").toString();
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static String scoresJson(User user, long since) {
		JSONArray rows = new JSONArray();
		for (Object[] row : sortedScores(user, since)) {
			rows.put(new JSONArray(Arrays.asList(row[0], row[1], row[2], row[3])));
		}
		return rows.toString();
	}

	// endregion

	// region Bible patterns

	/**
	 * The patterns file of the language, or of its first two letters.
	 */
	private static String patterns(String lang) throws IOException {
		File dir = new File(stubsDir(), "host/patterns");
		File file = null;
		if (lang != null && lang.matches("[A-Za-z_]+")) {
			file = new File(dir, lang + ".xml");
			if (!file.exists() && lang.length() > 2) {
				file = new File(dir, lang.substring(0, 2) + ".xml");
			}
		}
		if (file == null || !file.exists()) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><patterns></patterns>";
		}
		return readFile(file);
	}

	// endregion
}
