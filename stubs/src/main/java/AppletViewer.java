/*
 * Stand-in for the browser's applet host (a Java plug-in in its day), which no longer runs here. It
 * does the host's part and no more: it gives the applet its code base, calls init, shows it in a
 * window at the size init asked for, calls start, and on closing the window calls stop and destroy.
 *
 *     java -cp stubs/target/classes:001_part/target/classes AppletViewer HttpTrace http://127.0.0.1:8080/
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletViewer extends WindowAdapter implements AppletStub {

	final Applet applet;
	final URL codeBase;
	final Frame frame;

	public AppletViewer(Applet applet, URL codeBase) {
		this.applet = applet;
		this.codeBase = codeBase;
		frame = new Frame(applet.getClass().getName());
		applet.setStub(this);
		frame.add(applet);
		frame.addWindowListener(this);
		applet.init();
		frame.pack();
		frame.setVisible(true);
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		new AppletViewer(applet, new URL(args[1]));
	}

	public void windowClosing(WindowEvent e) {
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		applet.setPreferredSize(new Dimension(width, height));
	}
}
