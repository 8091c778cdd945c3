package com.dalvovia.zfp.gosign.applet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Main applet class for the signing client. This class provides cryptographic and keystore operations, offers GoSign API to access these operations from web/JS and invokes GoSign server to assemble signature into the document.
 */
public class ASC_GoSignApplet extends JApplet {

	public String getParameter(String name, String def) {
		// When standalone, values come from system properties. In a page they come from applet
		// parameters, with def used when the parameter is absent.
		return isStandalone ? System.getProperty(name, def) :
		(getParameter(name) != null ? getParameter(name) : def);
	}

	/**
	 * Construct the applet
	 */
	public ASC_GoSignApplet() {

	}

	// Initialize the applet
	public void init() {
		try {
			jbInit();
			// A code of -1 left after init means jbInit threw before it set a code. A false return
			// always leaves a 100x code.
			if (i_errorCode == -1) {
				i_errorCode = 0;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Filter Identifiers
	private final String SUBJECT_DN = "SUBJECT_DN";
	private final String ISSUER_DN = "ISSUER_DN";
	private final String KEY_USAGE = "KEY_USAGE";
	private final String POLICY_OID = "POLICY_OID";
	private final String ALGORITHM_OID = "ALGORITHM_OID";
	private final String SHOW_EXPIRED_CERTIFICATES = "SHOW_EXPIRED_CERTIFICATES";

	// Signature Type, Signature Mechanism and Content Source
	private final String PDF = "PDF";
	private final String XML = "XML";
	private final String PKCS7 = "PKCS7";
	private final String DETACHED = "DETACHED";
	private final String ENVELOPED = "ENVELOPED";
	private final String ENVELOPING = "ENVELOPING";
	private final String ZERO_FOOTPRINT = "ZERO_FOOTPRINT";
	private final String LOCAL = "LOCAL";
	private final String REMOTE = "REMOTE";

	// Certificate Key Usage
	private final String DIGITAL_SIGNATURE = "DIGITAL_SIGNATURE";
	private final String NON_REPUDIATION = "NON_REPUDIATION";
	private final String KEY_ENCIPHERMENT = "KEY_ENCIPHERMENT";
	private final String DATA_ENCIPHERMENT = "DATA_ENCIPHERMENT";
	private final String KEY_AGREEMENT = "KEY_AGREEMENT";
	private final String KEY_CERT_SIGN = "KEY_CERT_SIGN";
	private final String CRL_SIGN = "CRL_SIGN";
	private final String ENCIPHER_ONLY = "ENCIPHER_ONLY";
	private final String DECIPHER_ONLY = "DECIPHER_ONLY";

	// Global variables and constants
	private boolean isStandalone = false;
	KeyStore obj_ks = null;
	String str_alias = null;
	X509Certificate obj_cert = null;
	PrivateKey obj_privateKey = null;
	String str_targetUrl = null;
	String str_signatureType = null;
	String str_signatureMechanism = null;
	String str_contentSource = null;
	String str_resultPage = null;
	String str_errorPage = null;
	String str_errorMsg = null;
	byte[] b_signature = null;			// byte[] containing the signed data
	JSObject obj_browserWindow = null;
	String str_logDirectory = null;
	String[] str_appletParamNames = null;
	Hashtable ht_appletParams = new Hashtable();
	Hashtable<String, String> ht_filterCriteria = new Hashtable<String, String>();
	Properties obj_props = new Properties();

	// Server failure markers
	private final String HASH_FAILED = "HASH_FAILED";
	private final String ASSEMBLY_FAILED = "ASSEMBLY_FAILED";

	// Error Codes going back and forth
	private int i_errorCode = -1;
	private String str_errorReason = null;

	// Filter Holders
	private Hashtable ht_certs = null;
	private ArrayList list_certs = null;
	private ArrayList list_expiredCerts = null;

	/**
	 * Do all the initialization required
	 */
	private boolean jbInit() throws Exception {
		obj_browserWindow = JSObject.getWindow(this);
		// Download and load the GoSign prop file based on locale
		String str_userHome = System.getProperty("user.home","not specified");

		// Replace all \ with / in the property value
		str_userHome = str_userHome.replace('\\','/');
		str_logDirectory = str_userHome + "/ExampleVendor/GoSign";

		// Check if the directory exist
		if (!new File(str_logDirectory).exists()) {
			new File(str_logDirectory).mkdirs();
		}

		String str_propFileName = null;
		Locale obj_locale = Locale.getDefault();

		// Only the language is compared and the country is ignored. For example, fr_CA loads
		// gosign_fr.properties and de_AT loads gosign_gr.properties.
		if (obj_locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			// If the default locale is English then download gosign_en.properties file
			str_propFileName = "gosign_en.properties";
		} else if (obj_locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			// If the default locale is French then download gosign_fr.properties file
			str_propFileName = "gosign_fr.properties";
		} else if (obj_locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
			// If the default locale is German then download gosign_gr.properties file
			str_propFileName = "gosign_gr.properties";
		} else {
			// In default case take gosign.properties file
			str_propFileName = "gosign.properties";
		}

		// Download the property file
		System.out.println("Downloading " + str_propFileName);

		String str_gsPropsPath = str_logDirectory + "/" + str_propFileName;
		System.out.println("Downloaded " + str_propFileName + " will be placed @ "+ str_gsPropsPath);

		try {
			// This must come before any getErrorDescription call, since descriptions are read from
			// obj_props. That is why code 1001 sets its reason text directly.
			downloadFile(getParameter("GoSignRootFolderURL") + "/conf/lang/" + str_propFileName, str_gsPropsPath);
		}
		catch (Exception ex) {
			System.out.println("Problem occurred while downloading " + str_propFileName + "file");
			ex.printStackTrace();
			i_errorCode = 1001;
			str_errorReason = "Unable to download " + str_propFileName + " file";
			return false;
		}

		// Load the downloaded property file
		obj_props.load(new FileInputStream(str_gsPropsPath));

		// Retrieve and validate the parameters coming from parent html
		str_signatureType = getParameter("SignatureType");
		str_signatureMechanism = getParameter("SignatureMechanism");
		str_contentSource = getParameter("ContentSource");

		System.out.println("Signature Type : " + str_signatureType + "Signature Mechanism : " + str_signatureMechanism + " Content Source : " + str_contentSource);

		// Check Parameters
		boolean b_verifyParams = verifyParameters(str_signatureType, str_signatureMechanism, str_contentSource);

		if (!b_verifyParams) {
			i_errorCode = 1002;
			str_errorReason = getErrorDescription(i_errorCode);
			return false;
		}

		// Verify License

		boolean b_verifyLicense = verifyLicense(str_signatureType, str_signatureMechanism, str_contentSource);

		if (!b_verifyLicense) {
			i_errorCode = 1003;
			str_errorReason = getErrorDescription(i_errorCode);
			return false;
		}

		// Downloading MSKeyStoreJNI.dll

		String str_filePath = str_logDirectory + "/MSKeyStoreJNI.dll";
		String str_dllPath = getParameter("GoSignRootFolderURL") + "/lib/MSKeyStoreJNI.dll";

		File obj_file = new File(str_filePath);
		// The library must match the SHA-256 digest that the applet carries, else it is downloaded again
		String str_dllDigest = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/lib/MSKeyStoreJNI.dll.sha256"))).readLine().split(" ")[0];
		if (!obj_file.exists() || !str_dllDigest.equals(getDigest(Files.readAllBytes(obj_file.toPath())))) {
			System.out.println(obj_props.getProperty("DOWNLOAD_DLL") + str_filePath);
			try {
				// downloadFile has already written the bytes when this check runs. A mismatched
				// file stays on disk but is not loaded, and the next init downloads it again.
				if (!str_dllDigest.equals(getDigest(downloadFile(str_dllPath, str_filePath)))) {
					throw new Exception("MSKeyStoreJNI.dll does not match its digest");
				}
			}
			catch (Exception ex) {
				System.out.println("Problem occurred while downloading MSKeyStoreJNI.dll");
				ex.printStackTrace();
				i_errorCode = 1004;
				str_errorReason = getErrorDescription(i_errorCode);
				return false;
			}
		}

		// The native library is loaded only after its digest matched. The provider must be
		// inserted before KeyStore.getInstance can find the "msks" type.
		System.load(str_filePath);
		Class obj_provider = Class.forName("se.assembla.jce.provider.ms.MSProvider");
		// Position 2 places this provider after the first registered provider and ahead of all the
		// others.
		Security.insertProviderAt((Provider)obj_provider.newInstance(), 2);

		try {
			// Load Key Store
			obj_ks = KeyStore.getInstance("msks", "assembla");
			obj_ks.load(null, null);
		} catch (Exception ex) {
			System.out.println("Problem occurred while loading keystore");
			ex.printStackTrace();
			i_errorCode = 1005;
			str_errorReason = getErrorDescription(i_errorCode);
			return false;
		}

		// Expired certificates are hidden by default.
		ht_filterCriteria.put(SHOW_EXPIRED_CERTIFICATES, "FALSE");
		return true;
	}

	/**
	 * Sets the URL of the servlet which will receive the applet call and invoke appropriate server <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 * @param a_strTargetUrl URL of the servlet or any other HTTP listener
	 */
	public void setTargetUrl(String a_strTargetUrl) {
		str_targetUrl = a_strTargetUrl;
	}

	/**
	 * Sets the URL of the page to be displayed after the signature operation is complete <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 * @param a_strResultPage URL of the result page to open after the completion of signing operation
	 */
	public void setResultPage(String a_strResultPage) {
		str_resultPage = a_strResultPage;
	}

	/**
	 * Only the code is cleared; str_errorReason keeps its last text.
	 */
	public void resetErrorCode() {
		i_errorCode = 0;
	}

	/**
	 * Sets the URL of the page to be displayed when error occurs during signing operation <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 * @param a_strErrorPage URL of the page to open if error occurs during the signing operation
	 */
	public void setErrorPage(String a_strErrorPage) {
		str_errorPage = a_strErrorPage;
	}

	/**
	 * Sets the filter criteria for the certificates of the logged in user <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 * @param a_strCriteriaIdentifier Criteria to be applied on certificates (e.g. key usage)
	 * @param a_strCriteriaValue Value of the criteria to be applied (e.g. keyUsageValue)
	 * @return true if filter is set successfully, false otherwise
	 */
	public boolean setFilterCriteria(String a_strCriteriaIdentifier, String a_strCriteriaValue) {
		System.out.println("Filter  : " + a_strCriteriaIdentifier);
		System.out.println("Filter Value : " + a_strCriteriaValue);

		// Verify filter identifier

		if (	!a_strCriteriaIdentifier.equals(SHOW_EXPIRED_CERTIFICATES) &&
				!a_strCriteriaIdentifier.equals(SUBJECT_DN) &&
				!a_strCriteriaIdentifier.equals(ISSUER_DN) &&
				!a_strCriteriaIdentifier.equals(KEY_USAGE) &&
				!a_strCriteriaIdentifier.equals(POLICY_OID) &&
				!a_strCriteriaIdentifier.equals(ALGORITHM_OID) ) {
			i_errorCode = 1006;
			str_errorReason = getErrorDescription(i_errorCode);
			return false;
		}

		// An empty value is rejected with code 1006, the same code as an unknown identifier.
		if (a_strCriteriaValue == null || a_strCriteriaValue.equals("")) {
			i_errorCode = 1006;
			str_errorReason = getErrorDescription(i_errorCode);
			return false;
		} else {

			// Any value other than TRUE, including FALSE, falls through without changing the map
			// and still returns true. Once set to TRUE, this method cannot set it back.
			if (a_strCriteriaIdentifier.equals(SHOW_EXPIRED_CERTIFICATES) && a_strCriteriaValue.equalsIgnoreCase("TRUE") ) {
				ht_filterCriteria.put(SHOW_EXPIRED_CERTIFICATES, "TRUE");
			} else if (a_strCriteriaIdentifier.equals(SUBJECT_DN)) {
				ht_filterCriteria.put(SUBJECT_DN, a_strCriteriaValue);
			} else if (a_strCriteriaIdentifier.equals(ISSUER_DN)) {
				ht_filterCriteria.put(ISSUER_DN, a_strCriteriaValue);
			} else if (a_strCriteriaIdentifier.equals(KEY_USAGE)) {
				ht_filterCriteria.put(KEY_USAGE, a_strCriteriaValue);
			} else if (a_strCriteriaIdentifier.equals(POLICY_OID)) {
				ht_filterCriteria.put(POLICY_OID, a_strCriteriaValue);
			} else if (a_strCriteriaIdentifier.equals(ALGORITHM_OID)) {
				ht_filterCriteria.put(ALGORITHM_OID, a_strCriteriaValue);
			}
			return true;
		}
	}

	/**
	 * Gets the available Certificates from KeyStore and applies pre-specific criteria also populate the certificate list in the browser window <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 */
	public boolean populateCertificateList() {

		boolean b_IsCertsPopulated = true;

		try {

			// These locals hide the fields of the same name. Listing certificates does not change
			// the alias or certificate that signDocument uses.
			String str_alias = null;
			X509Certificate obj_cert = null;
			String str_certsToBeShown = "";
			String str_certAliases = "";

			// Check whether the combo box for certificates is exist or not
			boolean b_certListExists =  (Boolean)obj_browserWindow.call("GoSign_GetCertificateList", null);
			System.out.println("CertificateList exists : " + b_certListExists);

			if (!b_certListExists) {
				b_IsCertsPopulated = false;
				i_errorCode = 1007;
				str_errorReason = getErrorDescription(i_errorCode);
				return b_IsCertsPopulated;
			}

			boolean b_isExpiredCertsToBeShown = Boolean.parseBoolean(ht_filterCriteria.get(SHOW_EXPIRED_CERTIFICATES));

			//Now we have to populate two array lists list_certs for the valid ones and list_expiredCerts for the expired ones

			list_certs = new ArrayList();
			list_expiredCerts = new ArrayList();

			HashSet hs_expiredCertAliases = new HashSet();

			// This local hides the field ht_certs, which this method leaves untouched.
			Hashtable ht_certs = new Hashtable();

			ASC_UserCertificateInfo obj_userCertInfo = null;

			String str_friendlyName = null;

			int i_keysCert = 0;

			Enumeration obj_enum = obj_ks.aliases();

			while (obj_enum.hasMoreElements()) {

				str_alias = (String)obj_enum.nextElement();

				if (obj_ks.isKeyEntry(str_alias)) {
					i_keysCert++;
					obj_cert = (X509Certificate)obj_ks.getCertificate(str_alias);

					System.out.println("Certificate from keystore : " + obj_cert.getSubjectDN().toString());

					// "Expired" here also covers certificates that are not yet valid.
					boolean b_certExpiry = checkCertificateExpiry(obj_cert);

					str_friendlyName = getSubjectAttributeValue(obj_cert.getSubjectDN().toString(), "CN");

					obj_userCertInfo = new ASC_UserCertificateInfo(str_alias, str_friendlyName, obj_cert);

					ht_certs.put(str_alias, obj_userCertInfo);

					if (b_certExpiry) {
						hs_expiredCertAliases.add(str_alias);
					}
				}
			}

			// Expired aliases are moved out afterwards, so ht_certs then holds only currently
			// valid entries.
			Iterator it_expiredAliases = hs_expiredCertAliases.iterator();

			while (it_expiredAliases.hasNext()) {
				String str_expCertAlias = (String)it_expiredAliases.next();
				list_expiredCerts.add(ht_certs.get(str_expCertAlias));
				ht_certs.remove(str_expCertAlias);
			}

			Enumeration e_certKeys = ht_certs.keys();

			while (e_certKeys.hasMoreElements()) {
				String str_keyAlias = (String)e_certKeys.nextElement();
				list_certs.add(ht_certs.get(str_keyAlias));
			}

			ht_certs.clear();
			ht_certs = null;

			hs_expiredCertAliases.clear();
			hs_expiredCertAliases = null;

			if ( (list_certs.size() != 0) || (list_expiredCerts.size() != 0) ) {
				if (b_isExpiredCertsToBeShown) {
					System.out.println("Expired Certificate(s) will be included");
					// Expired certificates are appended after the valid ones. Within each group
					// the order follows Hashtable enumeration, not keystore order.
					list_certs.addAll(list_expiredCerts);
				}
			} else {
				if ( (list_certs.size() == 0)  && (list_expiredCerts.size() == 0) ) {
					b_IsCertsPopulated = false;
					i_errorCode = 1008;
					str_errorReason = getErrorDescription(i_errorCode);
					return b_IsCertsPopulated;
				}
			}

			// Now applying certificates filters

			Enumeration e_keys = ht_filterCriteria.keys();

			while (e_keys.hasMoreElements()) {
				String str_key = (String)e_keys.nextElement();
				String str_value = ht_filterCriteria.get(str_key);
				applyFilters(str_key, str_value);
			}

			if (list_certs.size() == 0) {
				b_IsCertsPopulated = false;
				i_errorCode = 1008;
				str_errorReason = getErrorDescription(i_errorCode);
				return b_IsCertsPopulated;
			}

			for (int j = 0; j < list_certs.size(); j++) {
				obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(j);
				String str_certOrganization = getSubjectAttributeValue(obj_userCertInfo.getCertificate().getSubjectDN().toString(), "O");
				if (str_certOrganization != null) {
					// Every entry, including the last, is followed by "~&~". The display string
					// and the alias string list the same certificates in the same order, so entry
					// i of one belongs to entry i of the other.
					str_certsToBeShown = str_certsToBeShown + (obj_userCertInfo.getFriendlyName() + "," + str_certOrganization) + "~&~" ;
				} else {
					str_certsToBeShown = str_certsToBeShown + obj_userCertInfo.getFriendlyName() + "~&~";
				}

				str_certAliases = str_certAliases + obj_userCertInfo.getAlias() + "~&~";
			}

			// Passing Information back to JavaScript, to populate combo box for certificates and hidden fields

			obj_browserWindow.call("GoSign_PopulateCertificates", str_certsToBeShown, str_certAliases);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b_IsCertsPopulated;
	}

	/**
	 * Signs the document by following the set of steps indicated by GoSign server and assemble signature into the document <br>
	 * <strong>Prerequisites :</strong> Applet must be loaded in the browser window
	 */
	public boolean signDocument() {

		boolean b_signDocument = true;

		try {

			if ( (str_targetUrl == null) || (str_targetUrl.equals("")) ) {
				i_errorCode = 1009;
				str_errorReason = getErrorDescription(i_errorCode);
				b_signDocument = false;
				return b_signDocument;
			}

			if ( (str_resultPage == null) || (str_resultPage.equals("")) ) {
				i_errorCode = 1010;
				str_errorReason = getErrorDescription(i_errorCode);
				b_signDocument = false;
				return b_signDocument;
			}

			// Now retrieve the parameters from the html forms' fields

			String str_formName = (String) obj_browserWindow.call("GoSign_GetFormName");

			// Getting the form on which the applet is placed
			JSObject obj_mainForm = (JSObject)obj_browserWindow.eval("document." + str_formName);

			// Reading hidden fields and putting them into a hashtable
			JSObject obj_field = null;

			// This returns comma-separated names of fields on the form. Each name must be a form
			// member with a value property.
			String str_appletParams = (String)obj_browserWindow.call("GoSign_ReadHtmlFields");

			// this split command will further put all attributes into a string array
			str_appletParamNames = str_appletParams.split(",");

			for (int i = 0; i < str_appletParamNames.length; i++) {
				obj_field = (JSObject)obj_mainForm.getMember(str_appletParamNames[i]);
				// ht_appletParams is a field and is never cleared. Values from an earlier call
				// remain unless a field of the same name overwrites them.
				ht_appletParams.put(str_appletParamNames[i], (String)obj_field.getMember("value"));
			}

			for (int i = 0; i < str_appletParamNames.length; i++) {
				System.out.println(str_appletParamNames[i] + " : " + ht_appletParams.get(str_appletParamNames[i]));
			}

			str_signatureType = getParameter("SignatureType");
			str_signatureMechanism = getParameter("SignatureMechanism");

		}
		catch (SecurityException se) {
			System.out.println(obj_props.getProperty("SECURITY_EXCEPTION"));
			se.printStackTrace();
		}
		catch (JSException jse) {
			System.out.println(obj_props.getProperty("JAVASCRIPT_EXCEPTION"));
			jse.printStackTrace();
		}

		try {

			str_alias = (String)ht_appletParams.get("GoSignCertificateList");

			// If the alias is not a key entry, obj_cert keeps whatever it held before.
			if (obj_ks.isKeyEntry(str_alias)) {
				obj_cert = (X509Certificate)obj_ks.getCertificate(str_alias);
			}

			// Check if certificate dates are valid

			Date dt_notBefore = obj_cert.getNotBefore();
			Date dt_notAfter = obj_cert.getNotAfter();

			Date dt_current = new Date();

			// Both bounds are inclusive: the certificate is usable when notBefore <= now <=
			// notAfter. Both out-of-range cases report 1011.
			if ( (dt_current.compareTo(dt_notBefore) == 0) || ((dt_current.compareTo(dt_notBefore) > 0)) ) {
				// Certificate validity has already started, check the end date

				if ( (dt_current.compareTo(dt_notAfter) == 0) || ((dt_current.compareTo(dt_notAfter) < 0)) ) {
					// Certificate is still valid
				} else {
					// Certificate has expired
					i_errorCode = 1011;
					str_errorReason = getErrorDescription(i_errorCode);
					b_signDocument = false;
					return b_signDocument;
				}
			} else {
				// Certificate is not valid yet
				i_errorCode = 1011;
				str_errorReason = getErrorDescription(i_errorCode);
				b_signDocument = false;
				return b_signDocument;
			}

			obj_privateKey = (PrivateKey)obj_ks.getKey(str_alias, null);

			// Now communicate with server for the first time to fetch hash from it

			String str_response = communicateWithServer(1);

			// The first hit returns either HASH_FAILED or the server's response bytes in Base64.
			if (str_response.equals(HASH_FAILED)) {
				i_errorCode = 1012;
				str_errorReason = getErrorDescription(i_errorCode);
				b_signDocument = false;
				return b_signDocument;
			} else {

				// Now hash has been received from server and we have to create PKCS7 on it and send it back to server

				if ( (str_signatureType.equals(PDF)) && (str_signatureMechanism.equals(ZERO_FOOTPRINT)) ) {

					// Decode response byte[] from base64
					b_signature = createPKCS7(obj_privateKey, obj_cert, Base64.decode(str_response));

				}

				// Now communicate with server again to assemble the signature into the document

				str_response = communicateWithServer(2);
			}

			if (str_response.equals(ASSEMBLY_FAILED)) {
				i_errorCode = 1013;
				str_errorReason = getErrorDescription(i_errorCode);
				b_signDocument = false;
				return b_signDocument;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			b_signDocument = false;
		}

		return b_signDocument;
	}

	/**
	 * This performs one POST to str_targetUrl. Hit 1 sends form fields and the certificate and
	 * returns the Base64 body or HASH_FAILED. Hit 2 sends b_signature and returns the first
	 * response line or ASSEMBLY_FAILED.
	 */
	private String communicateWithServer(int a_iServerHit)  {

		String str_response = null;

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
			PrintWriter            out = new PrintWriter(byteStream, true);
			BufferedReader in = null;

			URL obj_url = new URL(str_targetUrl);

			String          str_protocol = obj_url.getProtocol();
			HttpURLConnection conn = null;

			// If http protocol is used
			if (str_protocol.equalsIgnoreCase("http") || str_protocol.equalsIgnoreCase("https")) {
				// Create connection
				conn = (HttpURLConnection)obj_url.openConnection();
			} else {
				throw new Exception("Unsupported protocol '" + str_protocol + "'");
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			// for the first time this will hit server to get hash
			if (a_iServerHit == 1) {

				// Here we have to construct data and post it to the URL

				String str_dataTBPosted = "serverHit=FIRST";

				// Only the first length - 2 field names are posted here. For names "a,b,c,d" the
				// body is "serverHit=FIRST&a=..&b=..". The last two are read into ht_appletParams
				// but not sent.
				for (int i = 0; i < str_appletParamNames.length - 2; i++) {
					str_dataTBPosted = str_dataTBPosted + "&" + str_appletParamNames[i] + "=" + URLEncoder.encode((String)ht_appletParams.get(str_appletParamNames[i]), "UTF-8");
				}

				// Append the signer certificate

				str_dataTBPosted = str_dataTBPosted + "&certificate=" + URLEncoder.encode(new String(Base64.encode(obj_cert.getEncoded())), "UTF-8");

				out.print(str_dataTBPosted);
				out.flush();

				// The length is taken from the buffered bytes, so it matches exactly what writeTo
				// sends.
				String lengthString = String.valueOf(byteStream.size());

				// Request properties must be set before connect(), after which they can no longer
				// be changed.
				conn.setRequestProperty("Content-Length", lengthString);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				conn.connect();

				byteStream.writeTo(conn.getOutputStream());

				// Only status 500 is handled here. For other error statuses getInputStream throws,
				// and the catch maps that to HASH_FAILED.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					str_errorMsg = conn.getResponseMessage();
					obj_browserWindow.call("GoSign_OpenDocument", str_errorPage);
					return HASH_FAILED;
				}

				// Get Hash in byte array
				InputStream obj_is = conn.getInputStream();
				ByteArrayOutputStream obj_baos = new ByteArrayOutputStream();
				byte[] byte_buffer = new byte[128];
				int i_bytesRead = obj_is.read(byte_buffer);
				// The loop stops on a read of 0 or -1. The body is taken as raw bytes and
				// Base64-encoded so that it travels as a String until signDocument decodes it
				// again.
				while (i_bytesRead > 0) {
					obj_baos.write(byte_buffer, 0, i_bytesRead);
					i_bytesRead = obj_is.read(byte_buffer);
				}
				byte[] byte_hash = obj_baos.toByteArray();
				// This string will be passed on to sign for PKCS7
				str_response = new String(Base64.encode(byte_hash));
				obj_baos.close();
				out.close();
				conn.disconnect();
				return str_response;
			}
			// Now server is hit for the second time to inject the signed data into the remaining part of document
			else if (a_iServerHit == 2) {

				// Send the signed data to server

				conn.setRequestProperty("Content-Type", "text/xml");

				conn.connect();
				OutputStream obj_dos = conn.getOutputStream();
				obj_dos.write(b_signature, 0, b_signature.length);
				obj_dos.flush();

				// HTTP 500 means the assembly failed

				if (conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					str_errorMsg = conn.getResponseMessage();
					obj_browserWindow.call("GoSign_OpenDocument", str_errorPage);
					return ASSEMBLY_FAILED;
				} else {
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					// Only the first line of the response body is returned.
					str_response = in.readLine();
					out.close();
					conn.disconnect();

					// Open Signed Document in browser's frame

					obj_browserWindow.call("GoSign_OpenDocument", str_resultPage);
				}
			}
		}
		catch (Exception ex1) {
			ex1.printStackTrace();
			// The server could not be reached or refused the request
			if (str_response == null) {
				// A failure before any response was set yields the marker for that hit, so callers
				// compare against a marker rather than null.
				str_response = (a_iServerHit == 1) ? HASH_FAILED : ASSEMBLY_FAILED;
			}
		}

		return str_response;
	}

	private byte[] createPKCS1(byte[] a_byteTBSData) {
		// This function creates a PKCS#1 signature over the given data
		byte[] b_pkcs1 = null;
		try {

			Signature obj_signature = Signature.getInstance("SHA1withRSA");
			obj_signature.initSign(obj_privateKey);
			obj_signature.update(a_byteTBSData);
			b_pkcs1 = obj_signature.sign();

		} catch (Exception ex){
			ex.printStackTrace();
		}
		return b_pkcs1;
	}


	/**
	 * This builds a CMS SignedData over a_byteTBSData with a SHA-1 digest. It adds the keystore
	 * chain of str_alias and returns the DER bytes.
	 */
	public byte[] createPKCS7(PrivateKey a_objPvtKey, X509Certificate a_objCertificate, byte[] a_byteTBSData) throws Exception {

		CMSProcessable msg = new CMSProcessableByteArray(a_byteTBSData);

		CMSSignedDataGenerator obj_cmsGen = new CMSSignedDataGenerator();

		obj_cmsGen.addSigner(a_objPvtKey, a_objCertificate, CMSSignedDataGenerator.DIGEST_SHA1);

		// Get certstore here from all certificates in the chain and add it to obj_cmsGen

		X509Certificate[] cert_chain = (X509Certificate[])obj_ks.getCertificateChain(str_alias);

		ArrayList obj_al = new ArrayList();
		for (int i = 0; i < cert_chain.length; i++)
		{
			obj_al.add(cert_chain[i]);
		}

		CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(obj_al));
		obj_cmsGen.addCertificatesAndCRLs(certs); //Add certs to obj_cmsGen

		// The true embeds the received bytes as the signed content. The final false leaves out
		// BouncyCastle's default signed attributes, so the signature is computed over the content
		// itself.
		CMSSignedData obj_cmsSD = obj_cmsGen.generate(CMSSignedDataGenerator.DATA, msg, true, "assembla", false);

		return obj_cmsSD.getEncoded();
	}

	/**
	 * Get the value of a specific attribute of the subject DN of certificate <br>
	 * <strong>Prerequisites :</strong> none
	 * @param a_strSubject Subject DN of the certificate
	 * @param a_strAttribute Name of the attribute (e.g. O, CN, E, etc)
	 * @return Value of the attribute
	 */
	private String getSubjectAttributeValue(String a_strSubject, String a_strAttribute) {

		int i_attrEndIndex = -1;
		String str_remSubject = null;

		try {
			// Index of the attribute. For instance, for (cn=user,o=org,c=xx) and attribute o this is the index of "o="
			int i_attrStartIndex = a_strSubject.indexOf(a_strAttribute + "=");

			// If attribute does not exist
			if (i_attrStartIndex == -1) {
				return null;
			}

			// Find the actual location of the required attribute value
			i_attrEndIndex = i_attrStartIndex + a_strAttribute.length() + 1;

			// Retrieve the remaining part of certificate subject ( org,c=xx )
			str_remSubject = a_strSubject.substring(i_attrEndIndex, a_strSubject.length());

			// Search for next key-value pair
			int i_nextPairIndex = str_remSubject.indexOf('=');

			// If next key-value pair exists, then remove it
			if (i_nextPairIndex != -1) {
				// This cuts at the next '=' and then back to the last ',' before it: "org,c=xx"
				// becomes "org,c" and then "org". A value holding a comma keeps it, because only
				// the comma just before the next key is removed. If there is no comma before that
				// '=', substring(0, -1) throws and null is returned.
				str_remSubject = str_remSubject.substring(0, i_nextPairIndex);
				str_remSubject = str_remSubject.substring(0, str_remSubject.lastIndexOf(','));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return str_remSubject;
	}

	/**
	 * Get the SHA-256 digest of a file's bytes <br>
	 * <strong>Prerequisites :</strong> none
	 * @param a_byteData Bytes of the file
	 * @return Digest of the bytes in hex, as sha256sum prints it
	 */
	private String getDigest(byte[] a_byteData) throws Exception {
		MessageDigest obj_digest = MessageDigest.getInstance("SHA-256");
		return new String(Hex.encode(obj_digest.digest(a_byteData)));
	}

	/**
	 * This reads the whole body into memory, writes it to a_strFilePath if that is not null, and
	 * returns the bytes. Only http and https URLs are accepted.
	 */
	private byte[] downloadFile(String a_strFileURL, String a_strFilePath) throws Exception {
		URL obj_url = new URL(a_strFileURL);

		String          str_protocol = obj_url.getProtocol();
		InputStream     obj_inputStream = null;
		HttpURLConnection obj_urlConnection = null;

		// If http protocol is used
		if (str_protocol.equalsIgnoreCase("http") || str_protocol.equalsIgnoreCase("https")) {
			// Create connection
			obj_urlConnection = (HttpURLConnection)obj_url.openConnection();
		} else {
			throw new Exception("Unsupported protocol '" + str_protocol + "'");
		}

		obj_urlConnection.setDoInput(true);          // False if no response from server expected

		obj_inputStream = obj_urlConnection.getInputStream();

		byte[] byte_CompleteFileBytes = null;
		byte[] byte_data = new byte[1024];
		ByteArrayOutputStream obj_byteArrayStream = new ByteArrayOutputStream();


		int i_bytesRead = -1;

		while ((i_bytesRead = obj_inputStream.read(byte_data, 0, byte_data.length)) != -1) {
			obj_byteArrayStream.write(byte_data, 0, i_bytesRead);
		}

		if (a_strFilePath != null) {

			// An empty body is rejected only when writing a file. With a null path, an empty array
			// is returned.
			if (obj_byteArrayStream.size() <= 0) {
				// no data received, nothing to write to the file
				throw new Exception("File size is '0' bytes");
			}

			FileOutputStream obj_outputStream = new FileOutputStream(a_strFilePath);
			obj_outputStream.write(obj_byteArrayStream.toByteArray());
			obj_outputStream.close();
		}

		byte_CompleteFileBytes = obj_byteArrayStream.toByteArray();
		obj_byteArrayStream.close();
		obj_inputStream.close();
		obj_urlConnection.disconnect();
		return byte_CompleteFileBytes;
	}


	/**
	 * Get the error code of last error generated <br>
	 * <strong>Prerequisites :</strong> none
	 * @return Error code of last occurred error
	 */
	public int getErrorCode() {
		return i_errorCode;
	}

	/**
	 * Get the error reason of last error generated <br>
	 * <strong>Prerequisites :</strong> none
	 * @return Error reason of last occurred error
	 */
	public String getErrorReason() {
		return str_errorReason;
	}

	/**
	 * Get the error description of a specific error code from the loaded properties <br>
	 * <strong>Prerequisites :</strong> none
	 * @param a_iErrorCode Error code of a specific error
	 * @return Error description of the given error code
	 */
	private String getErrorDescription (int a_iErrorCode) {
		// For code 1008 the key is "gosign.error.message.1008". A key missing from the loaded file
		// gives null.
		String str_errorCode = "gosign.error.message." + a_iErrorCode;
		return obj_props.getProperty(str_errorCode);
	}

	private boolean verifyLicense(String a_strSignatureType, String a_strSignatureMechanism, String a_strContentSource) {
		// now we are assuming that license verification is successful
		return true;
	}

	/**
	 * Only ContentSource REMOTE with SignatureType PDF and mechanism ZERO_FOOTPRINT passes.
	 * Comparison is case-sensitive, and a null parameter throws.
	 */
	private boolean verifyParameters(String a_strSignatureType, String a_strSignatureMechanism, String a_strContentSource) {
		// Only remote content source with PDF signature type and zero footprint mechanism is allowed

		if (a_strContentSource.equals(REMOTE)) {
			if (a_strSignatureType.equals(PDF)) {
				if ( (a_strSignatureType.equals(PDF)) && (!a_strSignatureMechanism.equals(ZERO_FOOTPRINT)) ) {
					// PDF signature with irrelevant signature mechanism
					System.out.println("PDF signature with irrelevant signature mechanism");
					return false;
				}

				// PDF with zero footprint mechanism
				return true;
			} else {
				return false;
			}
		} else {
			// We will only support Remote content source for now
			System.out.println("Content Source irrelevant");
			return false;
		}
	}

	private boolean checkCertificateExpiry(X509Certificate a_jCert) {

		boolean b_certExpired = false;

		Date dt_current = new Date();

		Date dt_notBefore = a_jCert.getNotBefore();
		Date dt_notAfter = a_jCert.getNotAfter();

		if ( (dt_current.compareTo(dt_notBefore) == 0) || ((dt_current.compareTo(dt_notBefore) > 0))) {
			// It may be becoming valid now or some time earlier. Check whether it has expired or not

			if ( (dt_current.compareTo(dt_notAfter) == 0) || ((dt_current.compareTo(dt_notAfter) < 0)) ) {
				// It is still valid. No action
			} else {
				// Certificate has expired
				b_certExpired = true;
			}
		} else {
			// Certificate is not valid yet
			b_certExpired = true;
		}

		return b_certExpired;
	}

	/**
	 * This removes from list_certs every certificate that fails the given filter. After each
	 * remove, the index is stepped back so the element shifted into place is not skipped.
	 */
	private void applyFilters(String a_strFilterIdentifier, String a_strFilterValue) throws Exception {

		if (a_strFilterIdentifier.equals(SUBJECT_DN)) {
			for (int i = 0; i < list_certs.size(); i++) {
				boolean b_certFound = true;
				ASC_UserCertificateInfo obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(i);

				// A value without '=' is a case-sensitive substring test on the whole DN. A value
				// with '=' is a list of key=value pairs compared case-insensitively.
				if (!a_strFilterValue.contains("=")) {
					// Simple subjectDN filter

					String str_subjectDN = obj_userCertInfo.getCertificate().getSubjectDN().toString();
					b_certFound = str_subjectDN.contains(a_strFilterValue);

				} else {
					// subjectDN containing Key-Value pair

					b_certFound = verifySubjectAndIssuerDN(a_strFilterValue, obj_userCertInfo.getCertificate().getSubjectDN().toString());
				}

				if (b_certFound) {
					// do nothing, just continue in for loop
				} else {
					// if certificate subjectDN does not match the filter value then it should be removed from the list
					list_certs.remove(i);
					i--;
				}
			}
		} else if (a_strFilterIdentifier.equals(ISSUER_DN)) {
			for (int i = 0; i < list_certs.size(); i++) {
				boolean b_certFound = true;
				ASC_UserCertificateInfo obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(i);

				if (!a_strFilterValue.contains("=")) {
					// Simple issuerDN filter

					String str_issuerDN = obj_userCertInfo.getCertificate().getIssuerDN().toString();
					b_certFound = str_issuerDN.contains(a_strFilterValue);

				} else {
					// issuerDN containing Key-Value pair

					b_certFound = verifySubjectAndIssuerDN(a_strFilterValue, obj_userCertInfo.getCertificate().getIssuerDN().toString());
				}

				if (b_certFound) {
					// do nothing, just continue in for loop
				} else {
					// if certificate issuerDN does not match the filter value then it should be removed from the list
					list_certs.remove(i);
					i--;
				}
			}
		} else if (a_strFilterIdentifier.equals(POLICY_OID))  {
			for (int i = 0; i < list_certs.size(); i++) {
				ASC_UserCertificateInfo obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(i);
				boolean b_certFound = verifyPolicyId(a_strFilterValue, obj_userCertInfo.getCertificate());
				if (b_certFound) {
					// do nothing, just continue
				} else {
					// if we could not verify policy id for certificate then remove the certificate from the list
					list_certs.remove(i);
					i--;
				}
			}
		} else if (a_strFilterIdentifier.equals(KEY_USAGE)) {
			for (int i = 0; i < list_certs.size(); i++) {
				ASC_UserCertificateInfo obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(i);
				boolean[] b_keyUsages = obj_userCertInfo.getCertificate().getKeyUsage();
				// Certificates without a KeyUsage extension are removed whenever a KEY_USAGE
				// filter is set, whatever its value.
				if (b_keyUsages == null) {
					// Certificate does not contain any key usage criteria. So we are going to remove this certificate
					list_certs.remove(i);
					i--;
				}
				else {
					boolean b_keyUsageFound = verifyKeyUsage(a_strFilterValue, b_keyUsages);
					if (b_keyUsageFound) {
						// do nothing, just continue
					} else {
						// if we could not verify key usage value for certificate then remove the certificate from the list
						list_certs.remove(i);
						i--;
					}
				}
			}
		} else if (a_strFilterIdentifier.equals(ALGORITHM_OID)) {
			for (int i = 0; i < list_certs.size(); i++) {
				ASC_UserCertificateInfo obj_userCertInfo = (ASC_UserCertificateInfo)list_certs.get(i);
				// This is the OID of the signature the issuer placed on the certificate, in dotted
				// form, compared exactly.
				String str_algoOID = obj_userCertInfo.getCertificate().getSigAlgOID();

				if (str_algoOID.equals(a_strFilterValue)) {
					// do nothing, just continue
				} else {
					list_certs.remove(i);
					i--;
				}
			}
		}
	}

	private boolean verifySubjectAndIssuerDN(String a_strAttributeValue, String a_strSubjectDN) {
		boolean b_exist = false;

		System.out.println("Attribute Value " + a_strAttributeValue);

		String str_attributeValue = a_strAttributeValue.trim().toLowerCase();

		// Because the value is split on ',', a single filter value cannot itself contain a comma.
		String[] str_elements = str_attributeValue.split(",");

		for (int i = 0; i < str_elements.length; i++) {
			String str_element = str_elements[i];

			String[] str_parts = str_element.split("=");
			// Every comma-separated element must contain '='. For "cn=a,b" the element "b" has no
			// str_parts[1], and the exception ends populateCertificateList in its catch.
			str_parts[1] = str_parts[1].trim().toLowerCase();

			// Now search the subjectDN for the value of required Attribute

			String str_retrieved = getDNAttributeValue(str_parts[0].trim().toLowerCase(), a_strSubjectDN.toLowerCase());

			if (str_retrieved == null) {
				System.out.println("Null Received");
				b_exist = false;
				break;
			} else {
				// comparing left part with the right part
				if (str_retrieved.contains(str_parts[1])) {
					System.out.println(str_retrieved + " contains : " + str_parts[1]);
					b_exist = true;
				} else {
					System.out.println(str_retrieved + " does not contain : " + str_parts[1]);
					b_exist = false;
					break;
				}
			}
		}

		return b_exist;
	}

	private static String getDNAttributeValue(String a_strAttribute, String a_strSubjectDN) {
		int i_attrEndIndex = -1;
		String str_remSubject = null;

		// Index of the attribute. For instance, for (cn=user,o=org,c=xx) and attribute o this is the index of "o="
		int i_attrStartIndex = a_strSubjectDN.indexOf(a_strAttribute + "=");

		// If attribute does not exist
		if (i_attrStartIndex == -1) {
			return null;
		}

		// Find the actual location of the required attribute value
		i_attrEndIndex = i_attrStartIndex + a_strAttribute.length() + 1;

		// Retrieve the remaining part of certificate subject ( org,c=xx )
		str_remSubject = a_strSubjectDN.substring(i_attrEndIndex, a_strSubjectDN.length());

		// Search for next key-value pair
		int i_nextPairIndex = str_remSubject.indexOf('=');

		// If next key-value pair exists, then remove it
		if (i_nextPairIndex != -1) {
			// This is the same trimming as getSubjectAttributeValue, but with no catch. A DN with
			// a '=' and no comma before it throws out through applyFilters.
			str_remSubject = str_remSubject.substring(0, i_nextPairIndex);
			str_remSubject = str_remSubject.substring(0, str_remSubject.lastIndexOf(','));
		}

		return str_remSubject;
	}

	private boolean verifyPolicyId(String a_strPolicyId, X509Certificate a_cert) throws Exception {
		boolean b_verify = false;

		ASN1InputStream ins = new ASN1InputStream(a_cert.getEncoded());
		ASN1Sequence seq = (ASN1Sequence)ins.readObject();
		X509CertificateStructure xcs = new X509CertificateStructure(seq);
		TBSCertificateStructure tbs = xcs.getTBSCertificate();
		X509Extension ext = (tbs.getExtensions() == null) ? null : tbs.getExtensions().getExtension(X509Extensions.CertificatePolicies);

		// A certificate without a CertificatePolicies extension returns false, so a POLICY_OID
		// filter removes it.
		if (ext == null) {
			System.out.println("Extension not found");
		} else {

			// Get CertificatePolicies extension and check whether the required policy is present

			DERSequence obj_certPolMainSeq = (DERSequence)fromExtensionValue(ext.getValue().getEncoded());

			// Now we have enumerated all policy objectIds

			Enumeration obj_enum = obj_certPolMainSeq.getObjects();

			while (obj_enum.hasMoreElements()) {

				// Each element is a policy information sequence, starting with the policy id

				DERSequence obj_certPoliSeq = (DERSequence) obj_enum.nextElement();
				// Element 0 of each PolicyInformation is the policy OID in dotted form. It is
				// compared exactly, and qualifiers are ignored.
				String str_policyId = obj_certPoliSeq.getObjectAt(0).toString();
				if (str_policyId.equals(a_strPolicyId)){
					b_verify = true;
					break;
				} else {
					b_verify = false;
				}

			}

		}

		return b_verify;
	}

	public static ASN1Encodable fromExtensionValue(byte[] a_byteExtensionValue) throws IOException {
		ASN1InputStream obj_asn1Stream = new ASN1InputStream(a_byteExtensionValue);

		// The first read yields the OCTET STRING wrapper, and the second parses the DER held
		// inside it.
		obj_asn1Stream = new ASN1InputStream(((ASN1OctetString)obj_asn1Stream.readObject()).getOctets());

		return obj_asn1Stream.readObject();
	}

	private boolean verifyKeyUsage(String a_strValue, boolean[] b_keyUsages) {
		boolean b_verifyKey = true;

		// Only the whole value is trimmed. In "DIGITAL_SIGNATURE, NON_REPUDIATION" the second
		// element is " NON_REPUDIATION", which matches no name and is skipped. Unknown names never
		// reject a certificate.
		String str_attributeValue = a_strValue.trim();

		String[] str_elements = str_attributeValue.split(",");

		for (int i = 0; i < str_elements.length; i++) {
			if (str_elements[i].equals(DIGITAL_SIGNATURE)) {
				// Indexes 0 to 8 follow the KeyUsage bit order of X.509, from digitalSignature
				// through decipherOnly.
				if (!b_keyUsages[0]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(NON_REPUDIATION)) {
				if (!b_keyUsages[1]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(KEY_ENCIPHERMENT)) {
				if (!b_keyUsages[2]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(DATA_ENCIPHERMENT)) {
				if (!b_keyUsages[3]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(KEY_AGREEMENT)) {
				if (!b_keyUsages[4]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(KEY_CERT_SIGN)) {
				if (!b_keyUsages[5]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(CRL_SIGN)) {
				if (!b_keyUsages[6]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(ENCIPHER_ONLY)) {
				if (!b_keyUsages[7]) {
					b_verifyKey = false;
					break;
				}
			} else if (str_elements[i].equals(DECIPHER_ONLY)) {
				if (!b_keyUsages[8]) {
					b_verifyKey = false;
					break;
				}
			}
		}

		return b_verifyKey;
	}
}
