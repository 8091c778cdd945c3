package gosign;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Hashtable;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import com.dalvovia.zfp.gosign.applet.ASC_GoSignApplet;

/**
 * Stand-in for the browser and the page that embeds ASC_GoSignApplet: it hands the applet its parameters and its window,
 * runs the page's script and prints what the page would show.
 * Takes name=value arguments; the applet's parameters (GoSignRootFolderURL, SignatureType, SignatureMechanism, ContentSource) among them.
 */
public class GoSignPage extends JSObject implements AppletStub {

	Hashtable<String, String> ht_pageArgs = new Hashtable<String, String>();
	ASC_GoSignApplet obj_applet = null;

	public static void main(String[] a_strArgs) {
		new GoSignPage(a_strArgs).open();
		System.exit(0);
	}

	public GoSignPage(String[] a_strArgs) {
		for (int i = 0; i < a_strArgs.length; i++) {
			int i_equals = a_strArgs[i].indexOf('=');
			ht_pageArgs.put(a_strArgs[i].substring(0, i_equals), a_strArgs[i].substring(i_equals + 1));
		}
	}

	/**
	 * Loads the applet in the page and runs the page's script
	 */
	public void open() {
		obj_applet = new ASC_GoSignApplet();
		obj_applet.setStub(this);
		JSObject.setWindow(obj_applet, this);
		obj_applet.init();
		printError("init");
	}

	private void printError(String a_strCall) {
		System.out.println(a_strCall + " : error code " + obj_applet.getErrorCode() + ", " + obj_applet.getErrorReason());
	}

	// The page's functions, called by the applet
	public Object call(String a_strName, Object... a_objArgs) {
		throw new JSException("No function " + a_strName);
	}

	public Object eval(String a_strScript) {
		throw new JSException("Can't evaluate " + a_strScript);
	}

	public Object getMember(String a_strName) {
		throw new JSException("No member " + a_strName);
	}

	// The applet's parameters and its place in the page
	public String getParameter(String a_strName) {
		return ht_pageArgs.get(a_strName);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int a_iWidth, int a_iHeight) {
	}
}
