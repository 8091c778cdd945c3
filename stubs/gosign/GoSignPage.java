package gosign;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import com.dalvovia.zfp.gosign.applet.ASC_GoSignApplet;

/**
 * Stand-in for the browser and the page that embeds ASC_GoSignApplet: it hands the applet its parameters and its window,
 * runs the page's script, plays its certificate list, and prints what the page would show.
 * Takes name=value arguments: the applet's parameters (GoSignRootFolderURL, SignatureType, SignatureMechanism, ContentSource),
 * the filters (SUBJECT_DN, ISSUER_DN, KEY_USAGE, POLICY_OID, ALGORITHM_OID, SHOW_EXPIRED_CERTIFICATES) and certificate,
 * the alias to choose in the list.
 */
public class GoSignPage extends JSObject implements AppletStub {

	Hashtable<String, String> ht_pageArgs = new Hashtable<String, String>();
	ASC_GoSignApplet obj_applet = null;
	// The fields of the page's form, and the certificates listed by alias
	LinkedHashMap<String, String> ht_formFields = new LinkedHashMap<String, String>();
	Hashtable<String, String> ht_listedCerts = new Hashtable<String, String>();

	private static final String[] FILTERS = { "SUBJECT_DN", "ISSUER_DN", "KEY_USAGE", "POLICY_OID", "ALGORITHM_OID", "SHOW_EXPIRED_CERTIFICATES" };

	public static void main(String[] a_strArgs) {
		new GoSignPage(a_strArgs).open();
		System.exit(0);
	}

	public GoSignPage(String[] a_strArgs) {
		for (int i = 0; i < a_strArgs.length; i++) {
			int i_equals = a_strArgs[i].indexOf('=');
			ht_pageArgs.put(a_strArgs[i].substring(0, i_equals), a_strArgs[i].substring(i_equals + 1));
		}
		ht_formFields.put("GoSignCertificateList", "");
		ht_formFields.put("GoSignCertificateAliases", "");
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
		if (obj_applet.getErrorCode() != 0) {
			return;
		}
		for (int i = 0; i < FILTERS.length; i++) {
			if (ht_pageArgs.containsKey(FILTERS[i]) && !obj_applet.setFilterCriteria(FILTERS[i], ht_pageArgs.get(FILTERS[i]))) {
				printError("setFilterCriteria");
				return;
			}
		}
		if (!obj_applet.populateCertificateList()) {
			printError("populateCertificateList");
			return;
		}
	}

	private void printError(String a_strCall) {
		System.out.println(a_strCall + " : error code " + obj_applet.getErrorCode() + ", " + obj_applet.getErrorReason());
	}

	// The page's functions, called by the applet
	public Object call(String a_strName, Object... a_objArgs) {
		if (a_strName.equals("GoSign_GetCertificateList")) {
			return Boolean.TRUE;
		} else if (a_strName.equals("GoSign_PopulateCertificates")) {
			String[] a_strNames = ((String)a_objArgs[0]).split("~&~");
			String[] a_strAliases = ((String)a_objArgs[1]).split("~&~");
			for (int i = 0; i < a_strAliases.length; i++) {
				System.out.println("Certificate : " + a_strNames[i] + " (" + a_strAliases[i] + ")");
				ht_listedCerts.put(a_strAliases[i], a_strNames[i]);
			}
			ht_formFields.put("GoSignCertificateAliases", (String)a_objArgs[1]);
			ht_formFields.put("GoSignCertificateList", ht_pageArgs.containsKey("certificate") ? ht_pageArgs.get("certificate") : a_strAliases[0]);
			return null;
		}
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
