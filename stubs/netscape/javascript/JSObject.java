package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

/**
 * Stand-in for the browser's LiveConnect bridge (the Java Plug-in's netscape.javascript): a JavaScript object of the page
 * as the applet sees it. The page that hosts an applet hands over its window with setWindow.
 */
public abstract class JSObject {

	// Windows handed over by the pages, by applet
	private static Hashtable<Applet, JSObject> ht_windows = new Hashtable<Applet, JSObject>();

	/**
	 * Hands over the window of the page that hosts the applet
	 * @param a_objApplet The applet
	 * @param a_objWindow The page's window
	 */
	public static void setWindow(Applet a_objApplet, JSObject a_objWindow) {
		ht_windows.put(a_objApplet, a_objWindow);
	}

	/**
	 * @param a_objApplet The applet
	 * @return The window of the page that hosts the applet
	 */
	public static JSObject getWindow(Applet a_objApplet) throws JSException {
		JSObject obj_window = ht_windows.get(a_objApplet);
		if (obj_window == null) {
			throw new JSException("No page hosts the applet");
		}
		return obj_window;
	}

	/**
	 * Unlike netscape.javascript.JSObject, this stub lacks setMember, removeMember, getSlot and
	 * setSlot.
	 */
	public abstract Object call(String a_strMethodName, Object... a_objArgs) throws JSException;

	public abstract Object eval(String a_strScript) throws JSException;

	public abstract Object getMember(String a_strName) throws JSException;
}
