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
 * runs the page's script, plays its certificate list and its form GoSignForm, and prints what the page would show.
 * Takes name=value arguments: the applet's parameters (GoSignRootFolderURL, SignatureType, SignatureMechanism, ContentSource),
 * the filters (SUBJECT_DN, ISSUER_DN, KEY_USAGE, POLICY_OID, ALGORITHM_OID, SHOW_EXPIRED_CERTIFICATES) and certificate,
 * the alias to choose in the list, document (the PDF on the GoSign server to sign), TargetUrl, ResultPage and ErrorPage.
 */
public class GoSignPage extends JSObject implements AppletStub {

	Hashtable<String, String> ht_pageArgs = new Hashtable<String, String>();
	ASC_GoSignApplet obj_applet = null;
	// The fields of the page's form, and the certificates listed by alias
	LinkedHashMap<String, String> ht_formFields = new LinkedHashMap<String, String>();
	Hashtable<String, String> ht_listedCerts = new Hashtable<String, String>();
	// The page that the browser opened
	String str_openedPage = null;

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
		ht_formFields.put("document", ht_pageArgs.containsKey("document") ? ht_pageArgs.get("document") : "");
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
		// Sign the document when there is one
		if (ht_pageArgs.containsKey("document")) {
			obj_applet.setTargetUrl(ht_pageArgs.get("TargetUrl"));
			obj_applet.setResultPage(ht_pageArgs.get("ResultPage"));
			obj_applet.setErrorPage(ht_pageArgs.get("ErrorPage"));
			System.out.println("signDocument : " + obj_applet.signDocument());
			printError("signDocument");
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
		} else if (a_strName.equals("GoSign_GetFormName")) {
			return "GoSignForm";
		} else if (a_strName.equals("GoSign_ReadHtmlFields")) {
			return String.join(",", ht_formFields.keySet());
		} else if (a_strName.equals("GoSign_OpenDocument")) {
			str_openedPage = (String)a_objArgs[0];
			System.out.println("Browser opens : " + str_openedPage);
			return null;
		}
		throw new JSException("No function " + a_strName);
	}

	// The page's form with its fields, each with its value
	public Object eval(String a_strScript) {
		if (!a_strScript.equals("document.GoSignForm")) {
			throw new JSException("Can't evaluate " + a_strScript);
		}
		Element obj_form = new Element();
		for (String str_field : ht_formFields.keySet()) {
			Element obj_field = new Element();
			obj_field.ht_members.put("value", ht_formFields.get(str_field));
			obj_form.ht_members.put(str_field, obj_field);
		}
		return obj_form;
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

	/**
	 * An element of the page, the form or one of its fields, with its members
	 */
	static class Element extends JSObject {

		Hashtable<String, Object> ht_members = new Hashtable<String, Object>();

		public Object call(String a_strName, Object... a_objArgs) {
			throw new JSException("No function " + a_strName);
		}

		public Object eval(String a_strScript) {
			throw new JSException("Can't evaluate " + a_strScript);
		}

		public Object getMember(String a_strName) {
			return ht_members.get(a_strName);
		}
	}
}
