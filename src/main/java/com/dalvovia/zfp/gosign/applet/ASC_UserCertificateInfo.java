package com.dalvovia.zfp.gosign.applet;

import java.security.cert.X509Certificate;

/**
 * Holds a certificate of the user's keystore with its alias and its friendly name, as listed in the browser window.
 */
public class ASC_UserCertificateInfo {

	/**
	 * The constructor stores its arguments as given, with no null check and no copy, so each
	 * getter may return null. The friendly name is not derived from the certificate here.
	 */
	private String str_alias = null;
	private String str_friendlyName = null;
	private X509Certificate obj_certificate = null;

	/**
	 * Construct the certificate information
	 * @param a_strAlias Alias of the certificate in the keystore
	 * @param a_strFriendlyName Friendly name of the certificate (CN of its subject)
	 * @param a_objCertificate The certificate
	 */
	public ASC_UserCertificateInfo(String a_strAlias, String a_strFriendlyName, X509Certificate a_objCertificate) {
		str_alias = a_strAlias;
		str_friendlyName = a_strFriendlyName;
		obj_certificate = a_objCertificate;
	}

	/**
	 * @return Alias of the certificate in the keystore
	 */
	public String getAlias() {
		return str_alias;
	}

	/**
	 * @return Friendly name of the certificate
	 */
	public String getFriendlyName() {
		return str_friendlyName;
	}

	/**
	 * @return The certificate
	 */
	public X509Certificate getCertificate() {
		return obj_certificate;
	}
}
