/*
 * Runs the user-visible jobs of the applet named by applet.class against a local Server thread,
 * and checks the applet's static proxy loader. Before each test it loads that class, snapshots the
 * system properties and starts the server. Most tests open the applet through AppletViewer with
 * the server as code base, set its fields by reflection, click its buttons on the event thread,
 * and compare its text fields and the server's recorded requests. After each test it closes the
 * window, closes the server and restores the properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of one version of the applet, named by the system property applet.class that each part's
 * pom sets: opened through AppletViewer as the host would, with a small HTTP server on 127.0.0.1 as
 * the code base.
 */
public class AppletJobsTest {

	/**
	 * A prefs.js text with the proxy type set to 1 and one host and port per scheme; the tests
	 * expect type 1 to copy them and type 2 to record only the type.
	 */
	static final String MANUAL_PROXY = "user_pref(\"network.proxy.type\", 1);\n"
			+ "user_pref(\"network.hosts.socks_server\", \"socks.test\");\n"
			+ "user_pref(\"network.hosts.socks_serverport\", 1080);\n"
			+ "user_pref(\"network.proxy.http\", \"http.test\");\n"
			+ "user_pref(\"network.proxy.http_port\", 3128);\n"
			+ "user_pref(\"network.proxy.ssl\", \"ssl.test\");\n"
			+ "user_pref(\"network.proxy.ssl_port\", 3129);\n"
			+ "user_pref(\"network.proxy.ftp\", \"ftp.test\");\n"
			+ "user_pref(\"network.proxy.ftp_port\", 2121);\n";
	/**
	 * The properties expected from MANUAL_PROXY: the Navigator ssl entries become https.* and
	 * every value is a string, as system properties are.
	 */
	static final Map<String, String> MANUAL_PROXY_PROPERTIES = Map.of("network.proxy.type", "1",
			"socksProxyHost", "socks.test", "socksProxyPort", "1080", "http.proxyHost", "http.test",
			"http.proxyPort", "3128", "https.proxyHost", "ssl.test", "https.proxyPort", "3129",
			"ftpProxyHost", "ftp.test", "ftpProxyPort", "2121");

	/**
	 * A fresh folder for each test; loadPrefs makes it user.home, so the machine's real prefs file
	 * is never read.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	Class<?> appletClass;
	Properties savedProperties;
	Server server;
	String address;
	Applet applet;
	AppletViewer viewer;

	@Before
	public void setUp() throws Exception {
		appletClass = Class.forName(System.getProperty("applet.class"));
		// A copy is kept because loadPrefs and the applet set system properties, and tearDown puts
		// this copy back.
		savedProperties = (Properties) System.getProperties().clone();
		server = new Server();
		// Port 0 let the system pick a free port; the address has no scheme, which is how the
		// where field shows it.
		address = "127.0.0.1:" + server.listener.getLocalPort();
	}

	@After
	public void tearDown() throws Exception {
		// viewer stays null in the proxy tests, which never open the applet; the closing event
		// runs the viewer's windowClosing, so the applet is stopped and destroyed.
		if (viewer != null)
			viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING));
		// Closing also drops any sockets held by a silent response, so no client read stays
		// blocked.
		server.close();
		System.setProperties(savedProperties);
	}

	// --- Open

	@Test
	public void startFillsTheCodeBaseAddressAndIsReady() throws Exception {
		open();
		assertEquals(address, text("where"));
		assertEquals("Ready", text("status"));
		assertEquals("", text("textWin"));
	}

	// --- Send

	@Test
	public void getShowsTheRequestTheResponseHeadersAndTheBody() throws Exception {
		open();
		server.response = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		send(address + "/path", "GET ");
		// The server records each line with \n instead of CRLF, so the expected window text uses
		// \n too.
		String request = "GET /path HTTP/1.0\nAccept: */*\nConnection: Keep-Alive\nHost: " + address + "\n";
		assertEquals(List.of(request), server.requests);
		assertEquals(request + "\n\nHTTP/1.0 200 OK\nContent-Length: 5\n\nhello\n\n\n", text("textWin"));
		assertEquals("Ready", text("status"));
	}

	@Test
	public void sendToTheAddressStartFilledInAsksForTheRootPath() throws Exception {
		open();
		server.response = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		// No method is chosen and no path typed, so this expects the applet's starting choice to
		// be HEAD and an empty path to become /.
		click("sendBttn");
		assertEquals("HEAD / HTTP/1.0", server.requests.get(0).split("\n")[0]);
		assertTrue(text("textWin").startsWith("HEAD / HTTP/1.0\n"));
		assertTrue(text("textWin").endsWith("\nHTTP/1.0 200 OK\nContent-Length: 5\n\n"));
		assertEquals("Ready", text("status"));
	}

	@Test
	public void headShowsNoBody() throws Exception {
		open();
		server.response = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		send("http://" + address + "/path", "HEAD ");
		assertTrue(text("textWin").endsWith("\nHTTP/1.0 200 OK\nContent-Length: 5\n\n"));
		assertEquals("Ready", text("status"));
	}

	@Test
	public void aLongBodyIsCutTo2048Bytes() throws Exception {
		open();
		// The body is 3000 bytes, 2048 x's then 952 y's; the window must end with the x's alone.
		server.response = "HTTP/1.0 200 OK\r\nContent-Length: 3000\r\n\r\n" + "x".repeat(2048) + "y".repeat(952);
		send(address + "/long", "GET ");
		assertTrue(text("textWin").endsWith("\n\n" + "x".repeat(2048) + "\n\n\n"));
		assertEquals("Ready", text("status"));
	}

	@Test
	public void getOfAResponseWithNeitherLengthNorBodyEndsReady() throws Exception {
		open();
		// No Content-Length and no body: the server closes at once, and the status must still come
		// back to Ready.
		server.response = "HTTP/1.0 200 OK\r\n\r\n";
		send(address + "/empty", "GET ");
		assertEquals("Ready", text("status"));
	}

	@Test
	public void aClosedPortShowsTheConnectException() throws Exception {
		open();
		// The listener is closed first, so the connection is refused.
		server.close();
		send(address + "/path", "GET ");
		assertTrue(text("status"), text("status").startsWith("java.net.ConnectException"));
	}

	@Test
	public void aSilentServerEndsInReadTimeout() throws Exception {
		open();
		// With a null response the server keeps the socket open and sends nothing.
		server.response = null;
		send(address + "/path", "GET ");
		assertEquals("Read timeout expired", text("status"));
	}

	@Test
	public void sendWithTheFieldEmptiedFillsInTheCodeBaseAddressAndSendsNothing() throws Exception {
		open();
		send("", "GET ");
		assertEquals(address, text("where"));
		assertEquals(List.of(), server.requests);
	}

	// --- Clear

	@Test
	public void clearEmptiesTheTextWindowAndStatus() throws Exception {
		open();
		server.response = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		send(address + "/path", "GET ");
		click("clearBttn");
		assertEquals("", text("textWin"));
		assertEquals("", text("status"));
	}

	// --- Navigator proxy preferences

	@Test
	public void manualProxyTypeCopiesTheProxyHostsAndPorts() throws Exception {
		assertEquals(MANUAL_PROXY_PROPERTIES, loadPrefs("prefs.js", MANUAL_PROXY));
	}

	@Test
	public void anotherProxyTypeRecordsTheTypeAlone() throws Exception {
		assertEquals(Map.of("network.proxy.type", "2"),
				loadPrefs("prefs.js", MANUAL_PROXY.replace("type\", 1", "type\", 2")));
	}

	@Test
	public void preferencesJsIsReadWherePrefsJsIsMissing() throws Exception {
		assertEquals(MANUAL_PROXY_PROPERTIES, loadPrefs("preferences.js", MANUAL_PROXY));
	}

	@Test
	public void aProxyTypeAlreadySetOrNoPrefsFileChangesNothing() throws Exception {
		// A null file writes nothing into the new user.home.
		assertEquals(Map.of(), loadPrefs(null, null));
		// With the type already set, nothing may change, even with a prefs file present.
		System.setProperty("network.proxy.type", "0");
		assertEquals(Map.of(), loadPrefs("prefs.js", MANUAL_PROXY));
	}

	// --- Stop

	@Test
	public void stopThenStartRunsOnANewThread() throws Exception {
		open();
		// Passes once the server has recorded exactly one request, within await's ten-second
		// limit.
		applet.stop();
		applet.start();
		await(() -> server.requests.size() == 1);
	}

	// --- helpers

	void open() throws Exception {
		applet = (Applet) appletClass.getDeclaredConstructor().newInstance();
		viewer = new AppletViewer(applet, new URL("http://" + address + "/"));
		// Polls because the test cannot go on until the applet has filled the where field.
		await(() -> address.equals(text("where")));
	}

	/** Enters the address, chooses the method and clicks Send. */
	void send(String where, String method) throws Exception {
		((TextComponent) field("where")).setText(where);
		((Choice) field("method")).select(method);
		click("sendBttn");
	}

	/** Delivers a click on the button as AWT does, on the event thread. */
	void click(String button) throws Exception {
		Button b = (Button) field(button);
		// invokeAndWait returns only after the dispatch has run on the event thread, so the
		// assertions that follow read the fields after the button's listeners have returned.
		EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	String text(String name) {
		return ((TextComponent) field(name)).getText();
	}

	Object field(String name) {
		try {
			// Only fields declared on the applet class itself are found; a missing or inaccessible
			// field becomes an AssertionError.
			return appletClass.getDeclaredField(name).get(applet);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes the file, when one is named, into a new user.home, calls setNavigatorProxyProperties and
	 * returns the system properties that it added or changed.
	 */
	Map<Object, Object> loadPrefs(String file, String content) throws Exception {
		if (file != null)
			Files.writeString(home.newFile(file).toPath(), content);
		// Set even with no file, so the lookup never falls back to a real home.
		System.setProperty("user.home", home.getRoot().getPath());
		Map<Object, Object> before = new HashMap<>(System.getProperties());
		// Invoked with null because the method is static.
		appletClass.getMethod("setNavigatorProxyProperties").invoke(null);
		Map<Object, Object> changed = new HashMap<>(System.getProperties());
		// Removing equal entries leaves keys added and keys whose value changed; a preset type 0
		// left as it was drops out, giving an empty map.
		changed.entrySet().removeAll(before.entrySet());
		return changed;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertFalse("timed out", System.currentTimeMillis() > end);
			Thread.sleep(20);
		}
	}

	/**
	 * Accepts one connection at a time, records the request's lines up to the blank line, answers
	 * with the response and closes; with no response it answers nothing and keeps the connection.
	 */
	static class Server extends Thread {
		/**
		 * Port 0, a backlog of 50, bound to the loopback address only.
		 */
		final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		/**
		 * Synchronized because the server thread adds while the test thread reads.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		final List<Socket> silent = new ArrayList<>();
		/**
		 * Volatile because the test thread sets it and the server thread reads it.
		 */
		volatile String response = "HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n";

		Server() throws IOException {
			// A daemon, so a server left running never keeps the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			// Closing the listener makes accept throw, which ends the loop through the catch.
			try {
				while (true) {
					Socket s = listener.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					StringBuilder request = new StringBuilder();
					// readLine strips the CR and LF; the loop stops at the blank line or at end of
					// stream.
					for (String line; (line = in.readLine()) != null && line.length() > 0;)
						request.append(line).append('\n');
					requests.add(request.toString());
					// Read once, so a change made during a connection cannot split one answer.
					String r = response;
					if (r == null) {
						silent.add(s);
						// The socket is neither answered nor closed, so the client gets no data
						// and no end of stream.
						continue;
					}
					s.getOutputStream().write(r.getBytes(StandardCharsets.ISO_8859_1));
					// Closing marks the end of the body for responses with no Content-Length.
					s.close();
				}
			} catch (IOException closed) {
			}
		}

		void close() throws IOException {
			// Closing the listener first stops new connections; then the held silent sockets are
			// closed.
			listener.close();
			for (Socket s : silent)
				s.close();
		}
	}
}
