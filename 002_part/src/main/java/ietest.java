/*
 * Sends a hand-built HTTP/1.0 request over a raw socket and shows both the request and the
 * response in a text area. init places fixed-position widgets. Pressing Send calls run, which
 * builds the request from the address field, the chosen method and every entry of the header list,
 * writes it with send, then reads the status and header lines and up to 2048 body bytes. The
 * socket and its two streams are fields shared by newSocket, send, flushOutput, readLn and
 * closeSocket, so newSocket must run before the others. A static helper copies proxy settings from
 * a browser preferences file into the system properties.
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

public class ietest extends Applet implements Runnable{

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
     * Worker created by start. A non-null value means a thread has been created and stop has not
     * yet cleared it.
     */
    private Thread theThread = null;
    /**
     * Connection state for one request. Each newSocket call replaces it, and the helper methods
     * below read and write it.
     */
    protected Socket sock;
    protected DataInputStream sin;
    protected BufferedOutputStream sout;

    public boolean action(Event event, Object object)
    {
	// run is called directly here, so the request runs on the thread that delivers the event.
	if (event.target == sendBttn) {
	    run();
	    return true;
	} else if (event.target == clearBttn) {
	    textWin.setText("");
	    status.setText("");
	    return true;
	} else
	    return super.action(event, object);
    }

    protected void closeSocket()
    {
	try {
	    sock.close();
	} catch (IOException e ) { };
    }

    protected void flushOutput() throws IOException
    {
	sout.flush();
    }

    protected String getHost()
    {
	// A URL without an explicit port reports -1, so a code base on host h gives "h:80".
	URL url = getCodeBase();
	int port = url.getPort();
	return url.getHost() + ':' + (port>0 ? port : 80);
    }


    public void init()
    {
        // With a null layout every component is placed by absolute pixel bounds, so the
        // coordinates below must be kept consistent by hand.
        setLayout(null);
        resize(432, 302);
        label1 = new Label ("IP adress with port number: ");
        label1.reshape(12, 12, 180, 19);
        add(label1);
        where = new TextField();
        where.reshape(185, 12, 180, 20);
        add(where);
        sendBttn = new Button();
	sendBttn.setLabel("Send");
        sendBttn.reshape(372, 12, 48, 20);
        add(sendBttn);
        label2 = new Label("Method: ");
        label2.reshape(12, 37, 48, 19);
        add(label2);
	method = new Choice();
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
	headers.reshape(180,37,216,20);
       	addele = new Button();
	addele.setLabel("+/-");
	addele.reshape(396,37,24,20);
	add(addele);
	// The +/- button is created disabled and has no branch in action.
	addele.enable(false);
	if (System.getProperty("os.name").equals("SunOS")) { // taller components on Solaris
	    label1.reshape(12, 12, 180, 28);
	    where.reshape(185, 12, 180, 28);
	    sendBttn.reshape(372, 12, 48, 28);
	    label2.reshape(12, 40, 48, 28);
	    method.reshape(72, 40, 60, 28);
	    textWin.reshape(12, 69, 408, 206);
	    status.reshape(56, 276, 316, 28);
	    label3.reshape(12, 276, 44, 28);
	    clearBttn.reshape(372, 276, 48, 28);
	    label4.reshape(144, 40, 60, 28);
	    headers.reshape(204,40,216,28);
	    addele.reshape(390,40,32,28);
	}
    }

    protected void newSocket(String host, int port, int bufferLength)
throws IOException
    {
	// Both directions are buffered with bufferLength bytes (run passes 1024). Nothing reaches the
	// server until flushOutput.
	sock = new Socket(host, port);
	sin = new DataInputStream(new BufferedInputStream(sock.getInputStream(),
bufferLength));
	sout = new BufferedOutputStream(sock.getOutputStream(), bufferLength);
    }

    public void print(String message)
    {
	textWin.appendText(message);
    }


    public void println()
    {
	textWin.appendText("\n");
    }


    public void println(String message)
    {
	textWin.appendText(message + '\n');
    }


    protected String readLn() throws IOException
    {
	// Trimming turns a line holding only a carriage return into an empty string, which ends the
	// header loop in run.
	return sin.readLine().trim();
    }


    public void run()
    {
	try{

	    String address = where.getText();
	    // The field is empty when start launches the worker. In that case the code-base host is
	    // filled in and nothing is sent, and a later Send uses it.
	    if(address.length()==0){
		where.setText(getHost());
		return;
	    }
	    if (!address.startsWith("http://"))
			address = "http://" + address;

	    try {
        		// Where PrivilegeManager exists, this privilege is requested for connecting to an
        		// arbitrary host. Elsewhere the call throws and is ignored.
        		PrivilegeManager.enablePrivilege("UniversalConnect");
		} catch (Throwable t) { };

	    URL url = new URL(address);
	int port = url.getPort();
	if (port < 0) port = 80;
	status.setText("Connecting to host...");
	newSocket(url.getHost(), port, 1024);
		status.setText("Sending HTTP request...");
		// Each method item already ends with a space, so the request line reads, for example, "GET
		// /path HTTP/1.0".
		send(method.getSelectedItem());
		send(url.getFile().length() == 0 ? "/" : url.getFile());
		send(" HTTP/1.0\n");
		int n = headers.countItems();
		// Every entry in the header list is sent, not only the selected one. A Host line and the
		// blank line that ends the request follow.
		for(int i = 0;i<n;i++) {
		    send(headers.getItem(i));
		    send("\n");
		}
		send("Host: " + url.getHost() + ':' + port + "\n\n");
		status.setText("Flushing output stream...");
		flushOutput();
		println();
		status.setText("Reading response...");
		// This timeout applies only to reads from here on. A read waiting over 15 seconds throws
		// InterruptedIOException, which is handled below.
		sock.setSoTimeout(15000);

		int len = -1;
		String line;
		while((line = readLn()).length() != 0) {
		    println(line);
		    // The line is lowercased only for the comparison. "Content-Length: 512" leaves " 512"
		    // after index 15, which parses to 512. Without that header len stays -1.
		    line = line.toLowerCase();
		    if (line.startsWith("content-length:"))
				len = Integer.parseInt(line.substring(15).trim());
		}
		println();
	    // Index 0 is HEAD, which has no body. A declared length of zero also ends the request
	    // here.
	    if ((len == 0) || (method.getSelectedIndex() == 0)) {
		closeSocket();
		status.setText("Ready");
		return;
	    }
	    // The body shown is capped at 2048 bytes. A len of 512 reads exactly 512 and a len of 5000
	    // reads 2048. An unknown length takes one read of up to 2048 bytes, which may return
	    // fewer, or -1 at end of stream, clamped to 0 below.
	    int bytesToLoad = (len < 0 || len > 2048) ? 2048 : len;
		byte data[] = new byte[bytesToLoad];
		if (len > 0)
		    sin.readFully(data);
		else
		    bytesToLoad = sin.read(data, 0, bytesToLoad);
		if (bytesToLoad < 0)
		    bytesToLoad = 0;
		println(new String(data, 0, bytesToLoad));
		print("\n\n");
		closeSocket();
		status.setText("Ready");
		return;}
	    catch(InterruptedIOException x)
	    {
		status.setText("Read timeout expired");
	    closeSocket();
       	}catch(Throwable x)
	   	{
			status.setText(x.toString());
			// The null check covers a failure before any socket was ever opened.
			if (sock != null)
			    closeSocket();
       	}
		}


    protected void send(String message) throws IOException
    {
	// Echoing first makes the window show the exact request text. The bytes use the platform
	// default charset.
	print(message);
	sout.write(message.getBytes());
    }

    /**
     * Reads prefs.js, or else preferences.js, from the user's home directory. It parses each
     * user_pref line into a map and copies the proxy settings into the system properties. Any
     * failure, including a missing file, is caught and ignored.
     */
    public static void setNavigatorProxyProperties()
{
    try {
	PrivilegeManager.enablePrivilege("Debugger");
	String prop = System.getProperty("network.proxy.type");
	// The code below always sets this property, so a later call returns at once without reading
	// the file again.
	if (prop != null) return;
	String home = System.getProperty("user.home");
	if (home.charAt(home.length()-1) != File.separatorChar)
	    home += File.separator;
	File file = new File(home+"prefs.js");
	if (!file.exists()) file = new File(home+"preferences.js");
	BufferedReader br = new BufferedReader(new FileReader(file));
	Properties props = new Properties();
	String str;
	while ((str = br.readLine()) != null) {
	    if (str.indexOf("user_pref") >= 0) {
		// For example, user_pref("network.proxy.type", 1); gives the key between the first two
		// quotes and the value between the next comma and the last ')', trimmed to 1. A quoted
		// value loses its quotes. Lines missing any of these markers are skipped.
		int m = str.indexOf('"')+1;
		if (m >= 1) {
		    int n = str.indexOf('"',m);
		    if (n >= 0) {
			String key = str.substring(m,n);
			 m = str.indexOf(',',n)+1;
			if (m >= 1) {
			    n = str.lastIndexOf(')');
			    if (n >= m) {
				String value = str.substring(m,n).trim();
				m = value.length()-1;
				if (m > 0 && value.charAt(0) == '"' && value.charAt(m) == '"')
				    value = value.substring(1,m);
				props.put(key,value); }}}}}}
	br.close();
	Properties curProps = System.getProperties();
	String val, proxy = props.getProperty("network.proxy.type");
	if (proxy == null) proxy = "0";
	curProps.put("network.proxy.type",proxy);
	// Only type "1" copies the manual proxy hosts and ports. Any other type records just the type.
	if (proxy.equals("1")) {
	    val = props.getProperty("network.hosts.socks_server");
	    if (val != null) curProps.put("socksProxyHost",val);
	    val = props.getProperty("network.hosts.socks_serverport");
	    if (val != null) curProps.put("socksProxyPort",val);
	    val = props.getProperty("network.proxy.http");
	    if (val != null) curProps.put("http.proxyHost",val);
	    val = props.getProperty("network.proxy.http_port");
	    if (val != null) curProps.put("http.proxyPort",val);
	    val = props.getProperty("network.proxy.ssl");
	    if (val != null) curProps.put("https.proxyHost",val);
	    val = props.getProperty("network.proxy.ssl_port");
	    if (val != null) curProps.put("https.proxyPort",val);
 	    val = props.getProperty("network.proxy.ftp");
	    if (val != null) curProps.put("ftpProxyHost",val);
	    val = props.getProperty("network.proxy.ftp_port");
	    if (val != null) curProps.put("ftpProxyPort",val);
	}
	System.setProperties(curProps);
    } catch (Throwable t) { };
}

    public void start()
    {
	// Runs on each applet start. It clears the display and launches a worker only if none exists,
	// and that worker calls run once.
	textWin.setText("");
	status.setText("Ready");
	if(theThread != null)
	    return;
	theThread = new Thread(this);
	theThread.start();
    }

    public void stop()
    {
	if(theThread != null)
	    if(theThread.isAlive())
		theThread.stop();
	// Clearing the field lets the next start create a fresh worker.
	theThread = null;
    }

}
