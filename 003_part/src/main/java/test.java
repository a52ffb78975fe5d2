/*
 * An applet that sends a hand-built HTTP/1.0 request to the host and port typed in the URL field
 * and shows both the request and the reply in a text area. A click on Send calls run, which opens
 * the socket through newSocket, writes each piece through send (which echoes it on screen too),
 * then reads the headers and at most 2048 body bytes through sin. The fields sock, sin and sout
 * are replaced on every request and closed at its end. When the URL field is empty, run fills it
 * from the code base and copies proxy settings from a browser preference file into the system
 * properties.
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

//test.java
public
class          test 
extends        Applet 
implements     Runnable {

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
	/**
	 * Every item in this list goes out as a request header, not just the selected one.
	 */
	Choice headers;
	Button addele;

	private Thread theThread = null;
	/**
	 * Opened by newSocket and closed by closeSocket once each request ends.
	 */
	protected Socket sock;
	protected DataInputStream sin;
	protected BufferedOutputStream sout;	

	public boolean action(Event ev, Object o) {
		if (ev.target == sendBttn) {
			run();
			return true;
		} 
		else if (ev.target == clearBttn) {
			textWin.setText("");
			status.setText("");
			return true;
		}
		else {
			return super.action(ev, o);
        	}
	}

	protected void closeSocket() {
		try {
			sock.close();
		} 
		catch (IOException ie) {}
	}

	protected void flushOutput() throws IOException {
		sout.flush();
	}

	/**
	 * Falls back to port 80 when the code base URL has no explicit port (getPort gives -1), so the
	 * result always has the form host:port.
	 */
	protected String getHost() {
		URL url  = getCodeBase();
		int port = url.getPort();
		return url.getHost() + ':' + (port > 0 ? port : 80);
	}

	public void init() {
		setLayout(null);
		resize(432, 302);

		// label1:
		label1 = new Label("URL: ");
		label1.reshape(12, 12, 36, 19);
		add(label1);

		// where
		where = new TextField();
		where.reshape(48, 12, 324, 20);
		add(where);
		
		// sendBttn
		sendBttn = new Button();
		sendBttn.setLabel("Send");
		sendBttn.reshape(372, 12, 48, 20);
		add(sendBttn);
		
		// label2:
		label2 = new Label("Method: ");
		label2.reshape(12, 37, 48, 19);
		add(label2);
		
		// method:
		method = new Choice();
		method.addItem("HEAD ");				// 0
		method.addItem("GET ");					// 1
		method.addItem("POST ");				// 2
		add(method);
		method.reshape(60, 37, 60, 20);
		
		// textWin:
		textWin = new TextArea();
		textWin.reshape(12, 64, 408, 206);
		textWin.setFont(new Font("Courier", Font.PLAIN, 12));
		add(textWin);
		
		// status
		status = new TextField();
		status.reshape(56, 276, 316, 20);
		add(status);
		
		// label3:
		label3 = new Label("Status: ");
		label3.reshape(12, 276, 44, 19);
		add(label3);
		
		// clearBttn
		clearBttn = new Button();
		clearBttn.setLabel("Clear");
		clearBttn.reshape(372, 276, 48, 20);
		add(clearBttn);
		
		// label4:
		label4 = new Label("Headers: ", Label.RIGHT);
		label4.reshape(120, 37, 60, 19);
		add(label4);

		// headers
		headers = new Choice();
		headers.addItem("Accept: */*");			// 0
		headers.addItem("Connection: Keep-Alive"); 
		add(headers);
		headers.reshape(180, 37, 216, 20);
		
		// addel
		addele = new Button();
		addele.setLabel("+/-");
		addele.reshape(396, 37, 24, 20);
		add(addele);
		addele.enable(false);

		// On SunOS the components are laid out again, 28 pixels tall, with the rows and the header
		// controls moved down and right.
		if (System.getProperty("os.name").equals("SunOS")) {
			// label1
			label1.reshape(12, 12, 36, 28);
			// where
			where.reshape(48, 12, 324, 28);
			// sendBttn
			sendBttn.reshape(372, 12, 48, 28);
			// label2:
			label2.reshape(12, 40, 48, 28);
			// method:
			method.reshape(72, 40, 60, 28);
			// textWin:
			textWin.reshape(12, 69, 408, 206);
			// status
			status.reshape(56, 276, 316, 28);
			// label3:
			label3.reshape(12, 276, 44, 28);
			// clearBttn
			clearBttn.reshape(372, 276, 48, 28);
			// label4:
			label4.reshape(144, 40, 60, 28);
			// headers
			headers.reshape(204, 40, 216, 28);
			// addel
			addele.reshape(390, 40, 32, 28);
		}
	}

	/**
	 * Both streams wrap the new socket with a buffer of bufsize bytes, so nothing reaches the
	 * server until flushOutput is called.
	 */
	protected void newSocket(String host, int port, int bufsize) throws IOException {
		sock = new Socket(host, port);

		sin = new DataInputStream(new BufferedInputStream(sock.getInputStream(), bufsize));
		sout = new BufferedOutputStream(sock.getOutputStream(), bufsize);
	}

	public void print(String msg) {
		textWin.appendText(msg);
	}

	public void println() {
		textWin.appendText("\n");
	}
	
	public void println(String msg) {
		textWin.appendText(msg + '\n');
	}
	
	/**
	 * readLine drops the line terminator, and trim removes any stray CR or spaces, so a blank
	 * header-ending line reads as "".
	 */
	protected String readLn() throws IOException {
		return sin.readLine().trim();
	}

	/**
	 * Runs on the event thread when Send is clicked and also on the thread created in start.
	 */
	public void run() {
		try {
			// Parse URN and extract host name and port
			String name = where.getText();
			if (name.length() == 0) {
				where.setText(getHost());
				setNavigatorProxyProperties();
				return;
			}
			if (!name.startsWith("http://")) {
				name = "http://" + name;
			}
			try {
				// This browser privilege call may be missing or refused, and any Throwable is
				// ignored so the connect is still tried.
				PrivilegeManager.enablePrivilege("UniversalConnect");
			}
			catch (Throwable e) {}
			URL url = new URL(name);
			int port = url.getPort();
			if (port < 0) {
				port = 80;
			}
			
			// Open socket to server
			status.setText("Connecting to host...");
			
			newSocket(url.getHost(), port, 1024);
			
			// Send request line
			status.setText("Sending HTTP request...");
			
			send(method.getSelectedItem());
			send(url.getFile().length() == 0 ? "/" : url.getFile());
			send(" HTTP/1.0\n");

			// Write request headers
			int numHdrs = headers.countItems();
			for (int i = 0; i < numHdrs; i++) {
				send(headers.getItem(i));
				send("\n");
			}
			
			// Terminate request
			send("Host: " + url.getHost() + ':' + port + "\n\n");
			
			// Flush output
			status.setText("Flushing output stream...");
			
			flushOutput();

			println();
			status.setText("Reading response...");
			
			// Read response headers back, noting the content length.
			sock.setSoTimeout(15 * 1000);  // At worst, wait for 15 seconds.
			String bufstr;
			int contentLength = -1;
			while ((bufstr = readLn()).length() != 0) {
				println(bufstr);
				String lstr = bufstr.toLowerCase();
				if (lstr.startsWith("content-length:")) {
					// The prefix "content-length:" is 15 characters, so "Content-Length: 512"
					// gives " 512", trimmed to 512.
					contentLength = Integer.parseInt(lstr.substring(15).trim());
				}
			}
			println();
			
			// Dump the rest of the response, up to MAXFILE bytes.
			if (contentLength != 0 && method.getSelectedIndex() != 0) {
				final int MAXFILE = 2048;  // Never ingest more than this much!
				// An unknown length (-1) or one above 2048 reads 2048 bytes, while 300 reads 300.
				int toread = contentLength < 0 || contentLength > MAXFILE ? MAXFILE : contentLength;
				byte[] b = new byte[toread];
				if (contentLength > 0) {
					sin.readFully(b);
				}
				else {
					// Without a known length a single read takes whatever has arrived, up to
					// toread bytes, and may return -1 at end of stream, which is handled below.
					toread = sin.read(b, 0, toread);
				}
				if (toread < 0) {
					toread = 0;
				}
				println(new String(b, 0, toread));
				print("\n\n");
			}
			
			// Close connection
			closeSocket();
			status.setText("Ready");
		} 
		catch (InterruptedIOException e) {
			status.setText("Read timeout expired");
			closeSocket();
		}
		catch (Throwable e) {
			status.setText(e.toString());
			if (sock != null)
				closeSocket();
		}
	}

	/**
	 * The request text is echoed to the window before its bytes, in the platform default charset,
	 * are buffered for the server.
	 */
	protected void send(String str) throws IOException {
		print(str);
		sout.write(str.getBytes());
	}

	public static
	void setNavigatorProxyProperties() {
		try {
			PrivilegeManager.enablePrivilege("Debugger");
			String bs;
			// An existing network.proxy.type system property means proxy settings are already
			// present, so the preference file is not read.
			if ((bs = System.getProperty("network.proxy.type")) != null)
				return;

			String dir;
			if ((dir = System.getProperty("user.home")) == null)
				return;

			if (dir.charAt(dir.length() - 1) != File.separatorChar)
				dir += File.separator;

			File f;
			if (!(f = new File(dir + "prefs.js")).exists())
				if (!(f = new File(dir + "preferences.js")).exists())
					return;

			Properties pf = new Properties();
			BufferedReader br = new BufferedReader(new FileReader(f));
			String ls;
			while ((ls = br.readLine()) != null) {
				int bi, li;
				if (ls.indexOf("user_pref") < 0)
					continue;
				// For user_pref("network.proxy.http", "proxy"); lhs is the text inside the first
				// pair of quotes and rhs is the text between the following comma and the last ')'.
				if ((bi = ls.indexOf('"') + 1) < 1)
					continue;
				if ((li = ls.indexOf('"', bi)) < 0)
					continue;
				String lhs = ls.substring(bi, li);
				if ((bi = ls.indexOf(',', li) + 1) < 1)
					continue;
				if ((li = ls.lastIndexOf(')')) < bi)
					continue;
				String rhs = ls.substring(bi, li).trim();
				// Quotes around a string value are stripped, so "proxy" becomes proxy, while
				// numbers such as 8080 stay as they are.
				if ((li = rhs.length() - 1) > 0 && rhs.charAt(0) == '"' && rhs.charAt(li) == '"')
					rhs = rhs.substring(1, li);
				pf.put(lhs, rhs);
			}
			br.close();

			// Transfer selected preference values to the System.properties.
			Properties props = System.getProperties();
			bs = pf.getProperty("network.proxy.type");
			// With no type in the file, type "0" is stored and no proxy hosts are copied.
			if (bs == null)
				bs = "0";
			props.put("network.proxy.type", bs);

			// Only type "1" copies the SOCKS, HTTP, SSL and FTP host and port entries into the
			// standard Java proxy properties.
			if (bs.equals("1")) {
				if ((bs = pf.getProperty("network.hosts.socks_server")) != null)
					props.put("socksProxyHost", bs);
				if ((bs = pf.getProperty("network.hosts.socks_serverport")) != null)
					props.put("socksProxyPort", bs);
				if ((bs = pf.getProperty("network.proxy.http")) != null)
					props.put("http.proxyHost", bs);
				if ((bs = pf.getProperty("network.proxy.http_port")) != null)
					props.put("http.proxyPort", bs);
				if ((bs = pf.getProperty("network.proxy.ssl")) != null)
					props.put("https.proxyHost", bs);
				if ((bs = pf.getProperty("network.proxy.ssl_port")) != null)
					props.put("https.proxyPort", bs);
				if ((bs = pf.getProperty("network.proxy.ftp")) != null)
					props.put("ftpProxyHost", bs);
				if ((bs = pf.getProperty("network.proxy.ftp_port")) != null)
					props.put("ftpProxyPort", bs);
			}

			System.setProperties(props);
		}
		catch (Throwable e) {}
	}

	public void start() {
	    // The thread started here runs run, which, when the URL field is empty, only fills it and
	    // sets up the proxy properties.
	    textWin.setText("");
	    status.setText("Ready");
		if (theThread == null) {
			theThread = new Thread(this);
			theThread.start();
		}
	}
	
	public void stop() {
		if (theThread != null && theThread.isAlive()) {
			// Thread.stop ends a run that is still blocked on a connect or read, and clearing the
			// field lets the next start create a new thread.
			theThread.stop();
		}
		theThread = null;
    }
}
