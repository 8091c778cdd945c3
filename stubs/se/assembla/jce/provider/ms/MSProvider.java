/*
 * Registers a KeyStore msks read from a PKCS#12 file and a Signature SHA1withRSA named by a
 * BouncyCastle class. engineLoad ignores its stream and password and reads the file in msks.file
 * with the password in msks.password. Each method that would change the store throws
 * UnsupportedOperationException.
 */
package se.assembla.jce.provider.ms;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the provider of the Windows keystore, which works through MSKeyStoreJNI.dll. It offers the KeyStore "msks",
 * the user's certificate store, here a PKCS#12 file named by the system property msks.file and opened with the password
 * in msks.password, and the Signature SHA1withRSA, handed on to BouncyCastle.
 */
public class MSProvider extends Provider {

	public MSProvider() {
		super("assembla", "1.0", "Stand-in for the Windows keystore provider");
		put("KeyStore.msks", MSKeyStore.class.getName());
		put("Signature.SHA1withRSA", "org.bouncycastle.jce.provider.JDKDigestSignature$SHA1WithRSAEncryption");
	}

	/**
	 * The user's certificate store, read from the PKCS#12 file; it can't be changed
	 */
	public static class MSKeyStore extends KeyStoreSpi {

		private Hashtable<String, Key> ht_keys = new Hashtable<String, Key>();
		private Hashtable<String, X509Certificate[]> ht_chains = new Hashtable<String, X509Certificate[]>();

		public void engineLoad(InputStream a_objStream, char[] a_cPassword) throws IOException {
			char[] c_password = System.getProperty("msks.password", "").toCharArray();
			FileInputStream obj_fis = new FileInputStream(System.getProperty("msks.file", ""));
			try {
				KeyStore obj_ks = KeyStore.getInstance("PKCS12");
				obj_ks.load(obj_fis, c_password);
				Enumeration<String> obj_enum = obj_ks.aliases();
				while (obj_enum.hasMoreElements()) {
					String str_alias = obj_enum.nextElement();
					boolean b_keyEntry = obj_ks.isKeyEntry(str_alias);
					Certificate[] a_certs = b_keyEntry ? obj_ks.getCertificateChain(str_alias) : new Certificate[] { obj_ks.getCertificate(str_alias) };
					// The applet casts the chain to X509Certificate[]
					ht_chains.put(str_alias, Arrays.copyOf(a_certs, a_certs.length, X509Certificate[].class));
					if (b_keyEntry) {
						ht_keys.put(str_alias, obj_ks.getKey(str_alias, c_password));
					}
				}
			} catch (GeneralSecurityException ex) {
				throw new IOException(ex);
			} finally {
				obj_fis.close();
			}
		}

		public Key engineGetKey(String a_strAlias, char[] a_cPassword) {
			return ht_keys.get(a_strAlias);
		}

		public Certificate[] engineGetCertificateChain(String a_strAlias) {
			return ht_chains.get(a_strAlias);
		}

		public Certificate engineGetCertificate(String a_strAlias) {
			X509Certificate[] a_chain = ht_chains.get(a_strAlias);
			return a_chain == null ? null : a_chain[0];
		}

		public Enumeration<String> engineAliases() {
			return ht_chains.keys();
		}

		public boolean engineContainsAlias(String a_strAlias) {
			return ht_chains.containsKey(a_strAlias);
		}

		public int engineSize() {
			return ht_chains.size();
		}

		public boolean engineIsKeyEntry(String a_strAlias) {
			return ht_keys.containsKey(a_strAlias);
		}

		public boolean engineIsCertificateEntry(String a_strAlias) {
			return ht_chains.containsKey(a_strAlias) && !ht_keys.containsKey(a_strAlias);
		}

		public String engineGetCertificateAlias(Certificate a_objCert) {
			throw new UnsupportedOperationException();
		}

		public Date engineGetCreationDate(String a_strAlias) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String a_strAlias, Key a_objKey, char[] a_cPassword, Certificate[] a_objChain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String a_strAlias, byte[] a_bKey, Certificate[] a_objChain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String a_strAlias, Certificate a_objCert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String a_strAlias) {
			throw new UnsupportedOperationException();
		}

		public void engineStore(OutputStream a_objStream, char[] a_cPassword) {
			throw new UnsupportedOperationException();
		}
	}
}
