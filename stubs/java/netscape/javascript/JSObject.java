/*
 * Stand-in for LiveConnect's netscape.javascript.JSObject from the browser's Java Plug-in, with only
 * the members PinApp calls. The host in stubs/java/pluginhost makes the page's window for the applet
 * it loads; getWindow hands that window to the applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {

	private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<>();

	/** A plain script object, such as a page function's result. */
	protected JSObject() {
	}

	/** The window of the page that hosts the applet. */
	protected JSObject(Applet applet) {
		windows.put(applet, this);
	}

	public static JSObject getWindow(Applet applet) {
		return windows.get(applet);
	}

	public abstract Object call(String methodName, Object... args);

	public abstract Object eval(String s);

	public abstract Object getMember(String name);
}
