/*
 * Sends a raw HTTP request from an applet and shows the whole exchange in a text area. The user
 * enters a URL and picks a method. The request line, the fixed header list and a Host header go
 * out over a plain socket and are echoed to the window as they are written. The response headers
 * are read back line by line, and for methods other than HEAD up to 2048 body bytes follow. The
 * socket and its two buffered streams live in fields, so newSocket must run before send,
 * flushOutput, readLn or closeSocket.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Font;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import netscape.security.PrivilegeManager;

//--------------------------------------
public class HttpTrace extends Applet implements Runnable {

	Label label1;
	TextField where;
	Button sendBttn;
	Label label2;
	Choice method;
	TextArea textWin;
	TextField status;
	Label label3;
	Button clearBttn;
	Label label4;
	Choice headers;
	Button addele;

	/**
	 * Set by start and cleared by stop; start creates a thread only while this is null, so one
	 * start launches at most one background run.
	 */
	private Thread theThread;
	/**
	 * Shared by run and the helper methods; each newSocket call replaces it, and closeSocket
	 * closes it.
	 */
	protected Socket sock;
	protected DataInputStream sin;
	protected BufferedOutputStream sout;

//--------------------------------------
	public void init() {

		// With no layout manager, every component is placed by the pixel reshape calls that
		// follow, inside the 432 by 302 area.
		setLayout(null);
		resize(432, 302);

		label1 = new Label("URL: ");
		label1.reshape(12, 12, 36, 19);
		add(label1);

		where = new TextField();
		where.reshape(48, 12, 324, 20);
		add(where);

		sendBttn = new Button();
		sendBttn.setLabel("Send");
		sendBttn.reshape(372, 12, 48, 20);
		add(sendBttn);

		label2 = new Label("Method: ");
		label2.reshape(12, 37, 48, 19);
		add(label2);

		method = new Choice();
		// Each item ends in a space so the selected text can be sent straight before the path,
		// e.g. "GET " followed by "/index.html".
		method.addItem("HEAD ");
		method.addItem("GET ");
		method.addItem("POST ");
		add(method);
		method.reshape(60, 37, 60, 20);

		textWin = new TextArea();
		textWin.reshape(12, 64, 408, 206);
		textWin.setFont(new Font("Courier", Font.PLAIN, 12));
		add(textWin);

		status = new TextField();
		status.reshape(56, 276, 316, 20);
		add(status);

		label3 = new Label("Status: ");
		label3.reshape(12, 276, 44, 19);
		add(label3);

		clearBttn = new Button();
		clearBttn.setLabel("Clear");
		clearBttn.reshape(372, 276, 48, 20);
		add(clearBttn);

		label4 = new Label("Headers: ", Label.RIGHT);
		label4.reshape(120, 37, 60, 19);
		add(label4);

		headers = new Choice();
		headers.addItem("Accept: */*");
		headers.addItem("Connection: Keep-Alive");
		add(headers);
		headers.reshape(180, 37, 216, 20);

		addele = new Button();
		addele.setLabel("+/-");
		addele.reshape(396, 37, 24, 20);
		add(addele);
		// The +/- button stays disabled and action has no branch for it, so the two header items
		// are the fixed set sent with every request.
		addele.enable(false);

		// On SunOS every control is made 28 pixels tall and the second row is moved down and right
		// to fit.
		if (System.getProperty("os.name").equals("SunOS")) {
			label1.reshape(12, 12, 36, 28);
			where.reshape(48, 12, 324, 28);
			sendBttn.reshape(372, 12, 48, 28);
			label2.reshape(12, 40, 48, 28);
			method.reshape(72, 40, 60, 28);
			textWin.reshape(12, 69, 408, 206);
			status.reshape(56, 276, 316, 28);
			label3.reshape(12, 276, 44, 28);
			clearBttn.reshape(372, 276, 48, 28);
			label4.reshape(144, 40, 60, 28);
			headers.reshape(204, 40, 216, 28);
			addele.reshape(390, 40, 32, 28);
		}
	}
//--------------------------------------
	public void start() {

		// Because start runs run on a new thread, an empty URL field at page load takes the branch
		// that fills in the code base host and loads proxy settings.
		textWin.setText("");
		status.setText("Ready");

		if (theThread == null) {
			theThread = new Thread(this);
			theThread.start();
		}
	}
//--------------------------------------
	public void stop() {

		if ((theThread != null) && theThread.isAlive())
			theThread.stop();
		theThread = null;
	}
//--------------------------------------
	public void run() {
		try {

//		get url and force "http://"
//		force default port to be autodetected
//		try to determine default proxy if none provided

			String url = where.getText();
			// An empty field sends no request: it is filled with the code base host:port (a code
			// base with no explicit port gives host:80) and proxy settings are loaded.
			if (url.length() == 0) {
				where.setText(getHost());
				setNavigatorProxyProperties();
				return;
			}
			if (!url.startsWith("http://"))
				url = "http://" + url;

//		parse the url

			try {
				// Any Throwable from the privilege request is swallowed, so the request still goes
				// ahead without the privilege.
				PrivilegeManager.enablePrivilege("UniversalConnect");
			} catch (Throwable eatme) {
			}

			URL location = new URL(url);
			int port = location.getPort();
			// getPort returns -1 when the URL names no port.
			if (port < 0)
				port = 80;

//		send request

			status.setText("Connecting to host...");
			newSocket(location.getHost(), port, 1024);

			status.setText("Sending HTTP request...");
			// The request line is the method text with its space, the path (or / for an empty file
			// part), then the version, e.g. HEAD / HTTP/1.0.
			send(method.getSelectedItem());
			send(location.getFile().length() == 0 ? "/" : location.getFile());
			send(" HTTP/1.0\n");
			int n = headers.countItems();
			for (int i = 0; i < n; i++) {
				send(headers.getItem(i));
				send("\n");
			}
			// The blank line after Host ends the header block; the port is always included, e.g.
			// Host: host:80.
			send("Host: " + location.getHost() + ':' + port + "\n\n");

//		wait for response

			status.setText("Flushing output stream...");
			// Until this flush, send has only filled the 1024-byte buffer unless it overflowed, so
			// the server may have received nothing yet.
			flushOutput();

			println();
			status.setText("Reading response...");

			// Any read that blocks longer than 15 seconds throws InterruptedIOException, which is
			// reported below as a timeout.
			sock.setSoTimeout(15000);

			int contLen = -1;
			String line;
			// Headers end at the first line that is empty after trimming. The last Content-Length
			// seen wins: "Content-Length: 512" gives contLen 512. A non-numeric value throws
			// NumberFormatException and lands in the general catch.
			while ((line = readLn()).length() != 0) {
				println(line);
				String lower = line.toLowerCase();
				if (lower.startsWith("content-length:"))
					contLen = Integer.parseInt(lower.substring(15).trim());
			}
			println();
			// Index 0 is HEAD, which gets no body; a Content-Length of 0 also skips the read.
			if (contLen != 0 && method.getSelectedIndex() != 0) {
				// body shown is capped at 2048 bytes
				int len = contLen >= 0 && contLen <= 2048 ? contLen : 2048;
				// contLen 300 gives a 300-byte buffer, while contLen 5000 or an unknown length
				// (-1) gives 2048, so only the first 2048 bytes are read.
				byte data[] = new byte[len];
				// With a known length, readFully fills the buffer or throws EOFException. Without
				// one, a single read may return fewer bytes, or -1 at end of stream, which is
				// clamped to 0.
				if (contLen > 0)
					sin.readFully(data);
				else
					len = sin.read(data, 0, len);
				if (len < 0)
					len = 0;
				// Bytes are decoded with the platform default charset.
				println(new String(data, 0, len));
				print("\n\n");
			}
			closeSocket();

//		done

			status.setText("Ready");
		} catch (InterruptedIOException x) {
			// Only reads on the open socket carry the 15-second timeout.
			status.setText("Read timeout expired");
			closeSocket();
		} catch (Throwable x) {
			// Any other failure, such as an unknown host or a malformed URL, shows its toString in
			// the status field.
			status.setText(x.toString());
			if (sock != null)
				closeSocket();
		}
	}
//--------------------------------------
	public boolean action(Event e, Object arg) {

		if (e.target == sendBttn) {
			// Send calls run directly on the event thread, so the interface waits until the
			// exchange finishes or times out.
			run();
			return true;
		} else if (e.target == clearBttn) {
			textWin.setText("");
			status.setText("");
			return true;
		} else
			return super.action(e, arg);
	}
//--------------------------------------
	protected void newSocket(String host, int port, int bufsiz) throws IOException {

		// Both streams wrap the socket with bufsiz-byte buffers; run passes 1024.
		sock = new Socket(host, port);
		sin = new DataInputStream(new BufferedInputStream(sock.getInputStream(), bufsiz));
		sout = new BufferedOutputStream(sock.getOutputStream(), bufsiz);
	}
//--------------------------------------
	protected void send(String s) throws IOException {

		// Each piece is echoed to the window before buffering, so the window shows the exact
		// request text; getBytes uses the platform default charset.
		print(s);
		sout.write(s.getBytes());
	}
//--------------------------------------
	protected String readLn() throws IOException {

		// readLine drops the line terminator and trim removes surrounding spaces, so a line
		// holding only whitespace also ends the header loop.
		return sin.readLine().trim();
	}
//--------------------------------------
	protected void flushOutput() throws IOException {

		sout.flush();
	}
//--------------------------------------
	protected void closeSocket() {

		try {
			// Close errors are ignored; sin and sout stay set but unusable until the next
			// newSocket.
			sock.close();
		} catch (IOException x) {
		}
	}
//--------------------------------------
	protected String getHost() {
		// An absent port (-1) and port 0 both fall back to 80.
		URL url = getCodeBase();
		int port = url.getPort();
		return url.getHost() + ':' + (port > 0 ? port : 80);
	}
//--------------------------------------
	public void print(String s) {
		textWin.appendText(s);

	}
//--------------------------------------
	public void println(String s) {
		textWin.appendText(s + '\n');
	}
//--------------------------------------
	public void println() {
		textWin.appendText("\n");
	}
//--------------------------------------
	public static void setNavigatorProxyProperties() {
		// Copies proxy entries from a Navigator profile file in the home directory into system
		// properties. Any failure, including a denied privilege or a missing file, silently ends
		// the method.
		try {

//		prefs.js can only be accessed with really trusted code
//		so take your chances-if the properties have been set avoid running into
//		a security exception

			PrivilegeManager.enablePrivilege("Debugger");
			// Once the type is set, whether by an earlier call or by the environment, the file is
			// not read again.
			if (System.getProperty("network.proxy.type") != null)
				return;

//		try to open Navigator profile prefs.js or preferences.js file

			String homeDir = System.getProperty("user.home");
			// Adds a trailing separator so the file name joins correctly, e.g. /home/u becomes
			// /home/u/.
			if (homeDir.charAt(homeDir.length() - 1) != File.separatorChar)
				homeDir += File.separator;
			File prefsFile = new File(homeDir + "prefs.js");
			// prefs.js is tried first and preferences.js second; if neither exists, FileReader
			// throws and the catch ends the method.
			if (!prefsFile.exists())
				prefsFile = new File(homeDir + "preferences.js");
			BufferedReader br = new BufferedReader(new FileReader(prefsFile));

//		extract proxy parameters

			Properties navigatorNetworkProps = new Properties();
			String line;
			while ((line = br.readLine()) != null) {
				// For a line like user_pref("network.proxy.http_port", 8080); the key is the first
				// quoted string and the value is the trimmed text between the next comma and the
				// last ')', here 8080. Lines lacking user_pref, a quoted key, a comma or a closing
				// ')' are skipped.
				if (line.indexOf("user_pref") < 0)
					continue;
				int strStart = line.indexOf('"') + 1;
				if (strStart < 1)
					continue;
				int strEnd = line.indexOf('"', strStart);
				if (strEnd < 0)
					continue;
				String key = line.substring(strStart, strEnd);
				strStart = line.indexOf(',', strEnd) + 1;
				if (strStart < 1)
					continue;
				strEnd = line.lastIndexOf(')');
				if (strEnd < strStart)
					continue;
				String value = line.substring(strStart, strEnd).trim();
				int last = value.length() - 1;
				// A value of at least two characters that starts and ends with a quote loses that
				// one pair, so "proxy.host" becomes proxy.host.
				if (last > 0 && value.charAt(0) == '"' && value.charAt(last) == '"')
					value = value.substring(1, last);
				navigatorNetworkProps.put(key, value);
			}
			br.close();

//		merge with system properties

			Properties systemNetworkProps = System.getProperties();

//		netscape proxy type

			String proxyType = navigatorNetworkProps.getProperty("network.proxy.type");
			// A missing type is stored as 0, which also makes the early return above fire on later
			// calls.
			if (proxyType == null)
				proxyType = "0";
			systemNetworkProps.put("network.proxy.type", proxyType);

//		defaults used if type is manual

			if (proxyType.equals("1")) {
				// Only type 1 maps the SOCKS, HTTP, HTTPS and FTP host and port entries to Java
				// proxy property names, each set only when the file has it.
				String proxyHost = navigatorNetworkProps.getProperty("network.hosts.socks_server");
				if (proxyHost != null)
					systemNetworkProps.put("socksProxyHost", proxyHost);
				String proxyPort = navigatorNetworkProps.getProperty("network.hosts.socks_serverport");
				if (proxyPort != null)
					systemNetworkProps.put("socksProxyPort", proxyPort);
				proxyHost = navigatorNetworkProps.getProperty("network.proxy.http");
				if (proxyHost != null)
					systemNetworkProps.put("http.proxyHost", proxyHost);
				proxyPort = navigatorNetworkProps.getProperty("network.proxy.http_port");
				if (proxyPort != null)
					systemNetworkProps.put("http.proxyPort", proxyPort);
				proxyHost = navigatorNetworkProps.getProperty("network.proxy.ssl");
				if (proxyHost != null)
					systemNetworkProps.put("https.proxyHost", proxyHost);
				proxyPort = navigatorNetworkProps.getProperty("network.proxy.ssl_port");
				if (proxyPort != null)
					systemNetworkProps.put("https.proxyPort", proxyPort);
				proxyHost = navigatorNetworkProps.getProperty("network.proxy.ftp");
				if (proxyHost != null)
					systemNetworkProps.put("ftpProxyHost", proxyHost);
				proxyPort = navigatorNetworkProps.getProperty("network.proxy.ftp_port");
				if (proxyPort != null)
					systemNetworkProps.put("ftpProxyPort", proxyPort);
			}

//		apply system network properties

			System.setProperties(systemNetworkProps);
		} catch (Throwable good) {
		}
	}
}
