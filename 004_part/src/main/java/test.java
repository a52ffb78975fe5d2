/*
 * An applet that sends one raw HTTP/1.0 request over a plain socket to an address typed by the
 * user and echoes the request and the response into a text area. The response shows all headers
 * plus at most 2048 body bytes. The Send button and the thread started by start both enter run. On
 * an empty address, run only fills in the applet's own host and tries to copy the browser's proxy
 * preferences into the system properties. newSocket must set sock, sin and sout before send,
 * readLn, flushOutput and closeSocket use them.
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

public class test extends Applet implements Runnable {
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
	 * Created and started by start only while null, so repeated start calls never launch a second
	 * thread; stop clears it.
	 */
	private Thread theThread = null;

  // communications
  protected Socket sock;
  /**
   * Replaced on every newSocket call; run buffers both streams with 1024 bytes.
   */
  protected DataInputStream sin;
  protected BufferedOutputStream sout;



	
public boolean action(Event event, Object object) {
	if (event.target == sendBttn) {
		// run is called directly here, so the whole request, including up to a 15 second read
		// wait, runs on the thread that delivers this event.
		run();
		return true;
	} else if (event.target == clearBttn) {
		textWin.setText( "");
		status.setText( "");
		return true;
	}
	return super.action(event, object);
}
protected void closeSocket() {
    try {
      sock.close();
    }
    catch (IOException i_oe) {
      // ignore
    }
  }
  
  
  protected void flushOutput() throws IOException {
    sout.flush();
  }
  
  // get the web server's host
  protected String getHost() {
    URL url = getCodeBase();
    int port = url.getPort();
    // A code base with no explicit port reports -1, so the result falls back to host:80.
    return url.getHost() + ':' + (port > 0 ? port : 80);
  }
  
  
   public void init() { 
		
	// With no layout manager, every component is placed only by the absolute reshape calls below,
	// inside a 432 by 302 area.
	setLayout(null);
	resize(432, 302);
	label1 = new Label("IP adress with port number: ");
	label1.reshape(12,12,180,19);
	add(label1);
	where = new TextField();
	where.reshape(185,12,180,20);
	add(where);
	sendBttn = new Button();
	sendBttn.setLabel("Send");
	sendBttn.reshape(372,12,48,20);
	add(sendBttn);
	label2 = new Label("Method: ");
	label2.reshape(12,37,48,19);
	add(label2);
	method = new Choice();
	// Each item ends in a space because run sends the selected item immediately before the path
	// with no separator; the item order also makes index 0 mean HEAD in run.
	method.addItem("HEAD ");
	method.addItem("GET ");
	method.addItem("POST ");
	add(method);
	method.reshape(60,37,60,20);
	textWin = new TextArea();
	textWin.reshape(12,64,408,206);
	textWin.setFont(new Font("Courier", Font.PLAIN, 12));
	add(textWin);
	status = new TextField();
	status.reshape(56,276,316,20);
	add(status);
	label3 = new Label("Status: ");
	label3.reshape(12,276,44,19);
	add(label3);
	clearBttn = new Button();
	clearBttn.setLabel("Clear");
	clearBttn.reshape(372,276,48,20);
	add(clearBttn);
	label4 = new Label("Headers: ",Label.RIGHT);
	label4.reshape(120,37,60,19);
	add(label4);
	headers = new Choice();
	// run sends every item of this list as a header line, and the +/- button is disabled, so the
	// list stays fixed at these two.
	headers.addItem("Accept: */*");
	headers.addItem("Connection: Keep-Alive");
	add(headers);
	headers.reshape(180,37,216,20);
	addele = new Button();
	addele.setLabel("+/-");
	addele.reshape(396,37,24,20);
	add(addele);
	addele.enable(false);

	// taller controls on SunOS
	if(System.getProperty("os.name").equals("SunOS")){
	label1.reshape(12,12,180,28);
	where.reshape(185,12,180,28);
	sendBttn.reshape(372,12,48,28);	
	label2.reshape(12,40,48,28);
	method.reshape(72,40,60,28);
	textWin.reshape(12,69,408,206);
	status.reshape(56,276,316,28);
	label3.reshape(12,276,44,28);	
	clearBttn.reshape(372,276,48,28);
	label4.reshape(144,40,60,28);
	headers.reshape(204,40,216,28);
	addele.reshape(390,40,32,28);
	}
   }
   
   
  protected void newSocket(String i_host, int i_port, int i_bufsize)
                           throws IOException {
    sock = new Socket(i_host, i_port);
    sin = new DataInputStream(new BufferedInputStream(sock.getInputStream(),
                                                      i_bufsize));
    sout = new BufferedOutputStream(sock.getOutputStream(), i_bufsize);
  }
  
  
  public void print(String i_string) {
    textWin.appendText(i_string);
  }   
  
  
  public void println() {
    textWin.appendText("\n");
  }
  
  
  public void println(String i_string) {
    textWin.appendText(i_string + '\n');
  }
  
  
  protected String readLn() throws IOException {
    return sin.readLine().trim();
  }
  
  
  /**
   * Sends one HTTP request to the entered address and shows the response.
   * With an empty address, fills in the applet's host instead.
   */
  public void run() {
    String whereStr;
    try {
      whereStr = where.getText();
      // This is the path the thread from start takes while the field is still empty: no request is
      // sent.
      if (whereStr.length() == 0) {
        where.setText(getHost());
        setNavigatorProxyProperties();
        return;
      }
      if (!whereStr.startsWith("http://")) {
        whereStr = "http://" + whereStr;
      }
      try {
        // Catching Throwable also covers the case where the PrivilegeManager class cannot be
        // loaded at all.
        PrivilegeManager.enablePrivilege("UniversalConnect");
      }
      catch (Throwable i_pme) {
        // ignore; not in Navigator, so no need for privs
      }
      // we want path only in URL
      URL url = new URL(whereStr);
      int port = url.getPort();
      if (port < 0) {
        port = 80;
      }
      status.setText("Connecting to host...");
      newSocket(url.getHost(), port, 1024);
      status.setText("Sending HTTP request...");
      send(method.getSelectedItem()); // must already have a trailing space
      send(url.getFile().length() == 0 ? "/" : url.getFile());
      send(" HTTP/1.0\n");
      
      int n= headers.countItems();
      for(int i=0; i<n;i++){
      	send(headers.getItem(i));
      	send("\n");
      }
      
      // The extra newline ends the header block, which the server needs before it answers.
      send("Host: " + url.getHost() + ':' + port + "\n\n");
      status.setText("Flushing output stream...");
      flushOutput();
      // receive response
      println();
      status.setText("Reading response...");
      // set a timeout so we don't wait forever
      sock.setSoTimeout(15000/*ms*/);
      int contentLength = -1;
      String line;
      for (;;) {
        line = readLn();
        // readLn trims each line, so the blank line that ends the headers arrives as an empty
        // string.
        if (line.length() == 0) {
          break;
        }
        println(line);
        String lcLine = line.toLowerCase();
        if (lcLine.startsWith("content-length:")) {
          // Offset 15 is the length of "content-length:", so "Content-Length: 512" yields 512; a
          // non-numeric value throws and ends up in the status field.
          contentLength = Integer.parseInt(lcLine.substring(15).trim());
        }
      }
      println();
      if (contentLength != 0 && method.getSelectedIndex() != 0) { // not HEAD
        // A known length of at most 2048 is read exactly; an unknown (-1) or larger length is
        // capped, so 5000 reads 2048 bytes and leaves the rest unread.
        int readLen = (contentLength >= 0 && contentLength <= 2048 ?
                       contentLength : 2048);
        byte [] body = new byte[readLen];
        if (contentLength > 0) {
          sin.readFully(body);
        }
        else {
          // With no length header a single read is made, which may return fewer bytes than
          // requested, or -1 at end of stream.
          readLen = sin.read(body, 0, readLen);
        }
        if (readLen < 0) {
          readLen = 0;
        }
        println(new String(body, 0, readLen));
        print("\n\n");
      }
      closeSocket();
      status.setText("Ready");
    }
    catch (InterruptedIOException i_iioe) {
      status.setText("Read timeout expired");
      closeSocket();
    }
    catch (Throwable i_th) {
      status.setText(i_th.toString());
      // The failure may happen before the first socket is ever created, when sock is still null.
      if (sock != null) {
        closeSocket();
      }
    }
  }
  
  
  /**
   * Each piece is echoed to the text area before being written; nothing reaches the server until
   * flushOutput.
   */
  protected void send(String i_string) throws IOException {
    print(i_string);
    sout.write(i_string.getBytes());
  }
  
    
  /**
   * Reads the browser's preference file and copies its proxy settings into the system properties;
   * any failure, such as a missing file or a refused privilege, is silently ignored and leaves the
   * properties unchanged.
   */
  public static void setNavigatorProxyProperties() {
    try {
      PrivilegeManager.enablePrivilege("Debugger");
      if (System.getProperty("network.proxy.type") != null) {
        // there's already a mapping
        return;
      }
      String userHome = System.getProperty("user.home");
      // Makes sure the separator is present so the file name can be appended directly.
      if (userHome.charAt(userHome.length() - 1) != File.separatorChar) {
        userHome += File.separator;
      }
      File prefFile = new File(userHome + "prefs.js");
      if (!prefFile.exists()) {
        prefFile = new File(userHome + "preferences.js");
      }
      BufferedReader br = new BufferedReader(new FileReader(prefFile));
      Properties prefMap = new Properties();
      String line;
      while ((line = br.readLine()) != null) {
        if (line.indexOf("user_pref") >= 0) {
          // For a line like user_pref("network.proxy.http", "proxy"); the key is taken between the
          // first two quotes and the value between the first comma after the key and the last ')'.
          // A result of 0 from indexOf plus 1 means no quote was found.
          int keyStart = line.indexOf('"') + 1;
          if (keyStart < 1) {
            continue;
          }
          int keyFinis = line.indexOf('"', keyStart);
          if (keyFinis < 0) {
            continue;
          }
          String key = line.substring(keyStart, keyFinis);
          int valStart = line.indexOf(',', keyFinis) + 1;
          if (valStart < 1) {
            continue;
          }
          int valFinis = line.lastIndexOf(')');
          if (valFinis < valStart) {
            continue;
          }
          String value = line.substring(valStart, valFinis).trim();
          int lastChar = value.length() - 1;
          // Requiring lastChar > 0 means the value has at least two characters, so a lone quote is
          // never stripped.
          if (lastChar > 0 && value.charAt(0) == '"' &&
              value.charAt(lastChar) == '"') {
            value = value.substring(1, lastChar);
          }
          prefMap.put(key, value);
        }
      }
      br.close();
      Properties props = System.getProperties();
      String proxyType = prefMap.getProperty("network.proxy.type");
      if (proxyType == null) {
        // When the preferences give no type, "0" is stored, so the per-protocol hosts and ports
        // are copied only when the type is "1".
        proxyType = "0";
      }
      props.put("network.proxy.type", proxyType);
      if (proxyType.equals("1")) {
        // set individual network protocols to what's in Navigator prefs
        String socksHost = prefMap.getProperty("network.hosts.socks_server");
        if (socksHost != null) {
          props.put("socksProxyHost", socksHost);
        }
        String socksPort = prefMap.getProperty(
                              "network.hosts.socks_serverport");
        if (socksPort != null) {
          props.put("socksProxyPort", socksPort);
        }
        String httpHost = prefMap.getProperty("network.proxy.http");
        if (httpHost != null) {
          props.put("http.proxyHost", httpHost);
        }
        String httpPort = prefMap.getProperty("network.proxy.http_port");
        if (httpPort != null) {
          props.put("http.proxyPort", httpPort);
        }
        String sslHost = prefMap.getProperty("network.proxy.ssl");
        if (sslHost != null) {
          props.put("https.proxyHost", sslHost);
        }
        String sslPort = prefMap.getProperty("network.proxy.ssl_port");
        if (sslPort != null) {
          props.put("https.proxyPort", sslPort);
        }
        String ftpHost = prefMap.getProperty("network.proxy.ftp");
        if (ftpHost != null) {
          props.put("ftpProxyHost", ftpHost);
        }
        String ftpPort = prefMap.getProperty("network.proxy.ftp_port");
        if (ftpPort != null) {
          props.put("ftpProxyPort", ftpPort);
        }
      }
      System.setProperties(props);
    }
    catch (Throwable i_th) {
      // ignore
    }
  }
  public void start() {
  	// Every start clears the previous output and resets the status, even when the thread is
  	// already running.
  	textWin.setText( "");
	status.setText("Ready");
    if (theThread == null) {
      theThread = new Thread(this);
      theThread.start();
    }
  }
  /**
   * Stop it.
   * @see java.applet.Applet#stop
   */
  public void stop() {
    if (theThread != null && theThread.isAlive()) {
      theThread.stop();
    }
    theThread = null;
  }
}
