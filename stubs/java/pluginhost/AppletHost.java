/*
 * Stand-in for the browser and its Java Plug-in: loads the applet class named on the command line, as
 * the plug-in does from the page's applet tag, runs init() and start() in a window and gives the
 * applet its page (BankPage) as its window. The page's ClosePinApplet() or closing the window runs
 * stop() and destroy().
 */
package pluginhost;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AppletHost {

	public final Applet applet;
	public final BankPage page;
	private final Frame frame;

	public AppletHost(String appletClass) throws Exception {
		applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
		page = new BankPage(applet, this::close);
		frame = new Frame(appletClass);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		frame.add(applet);
		frame.setSize(1040, 440);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	/** What the plug-in does when the page goes away; later calls do nothing. */
	public synchronized void close() {
		if (frame.isDisplayable()) {
			applet.stop();
			applet.destroy();
			frame.dispose();
		}
	}

	public static void main(String[] args) throws Exception {
		new AppletHost(args[0]);
	}
}
