/*
 * Runs ASC_GoSignApplet end to end through GoSignPage against a GoSignServer listening on a
 * loopback port. setUp builds the shared fixtures once: the server, a PKCS#12 file holding only an
 * expired entry, one holding three entries from two CAs, and a blank one-page PDF. Each test opens
 * a fresh page through open or sign, which first points the system property msks.file at a
 * keystore. The page initialises the applet, applies filters, lists certificates and may sign.
 * Tests then assert the error code, the listed aliases, the page the browser opened or the signed
 * PDF.
 */
package gosign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The applet, run through the page stand-in against the GoSign server stand-in
 */
public class GoSignPageTest {

	/**
	 * Shared by the server as its documents folder, by the keystore files and by the applet as
	 * user.home.
	 */
	static File obj_folder = new File("target/gosign-test").getAbsoluteFile();
	static HttpServer obj_server = null;
	/**
	 * Passed as GoSignRootFolderURL; the server serves classpath resources under it and signs at
	 * its /sign path.
	 */
	static String str_rootUrl = null;
	static KeyPair obj_aliceKeys = null;
	/**
	 * Alice's end certificate as read back from all.p12, used by testSign to verify the signer.
	 */
	static X509Certificate obj_aliceCert = null;
	/**
	 * Alpha CA's self-signed certificate, issuer of both alice and carol; testSign expects it
	 * among the signature's certificates.
	 */
	static X509Certificate obj_caCert = null;

	@BeforeClass
	public static void setUp() throws Exception {
		obj_folder.mkdirs();
		// The applet keeps its files in ~/ExampleVendor/GoSign
		System.setProperty("user.home", obj_folder.getPath());
		// MSProvider's keystore opens the PKCS#12 file with this property, so it must match the
		// password that store and setKeyEntry use below.
		System.setProperty("msks.password", "secret");
		// testInitErrors compares error reasons with gosign_en.properties while this default stays
		// English.
		Locale.setDefault(Locale.ENGLISH);
		// Port 0 lets the server take any free loopback port, which is read back to build the root
		// URL.
		obj_server = GoSignServer.start(0, obj_folder);
		str_rootUrl = "http://localhost:" + obj_server.getAddress().getPort() + "/gosign";

		// alice: from Alpha CA, with key usage and policy; bob: from Beta CA, signed with SHA-1; carol: expired
		KeyPair obj_alphaKeys = keyPair();
		KeyPair obj_betaKeys = keyPair();
		// Self-signed roots: with no issuer certificate, certificate() reuses the subject as
		// issuer and signs with the CA's own key, valid from now to 30 days ahead.
		obj_caCert = certificate("CN=Alpha CA, O=Alpha", obj_alphaKeys, null, obj_alphaKeys.getPrivate(), 0, 30, "SHA256WithRSA", false);
		X509Certificate obj_betaCert = certificate("CN=Beta CA, O=Beta", obj_betaKeys, null, obj_betaKeys.getPrivate(), 0, 30, "SHA256WithRSA", false);
		obj_aliceKeys = keyPair();
		KeyPair obj_bobKeys = keyPair();
		KeyPair obj_carolKeys = keyPair();
		KeyStore obj_ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty PKCS#12 store in memory.
		obj_ks.load(null, null);
		// Carol is valid from 20 to 10 days ago, so she is expired. She is stored alone first, so
		// expired.p12 holds only carol.
		obj_ks.setKeyEntry("carol", obj_carolKeys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate("CN=Carol, O=Alpha", obj_carolKeys, obj_caCert, obj_alphaKeys.getPrivate(), -20, -10, "SHA256WithRSA", false), obj_caCert });
		store(obj_ks, "expired.p12");
		// Only alice gets the key usage and policy extensions, which the KEY_USAGE and POLICY_OID
		// filters in testFilters match.
		obj_ks.setKeyEntry("alice", obj_aliceKeys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate("CN=Alice, O=Alpha, C=IT", obj_aliceKeys, obj_caCert, obj_alphaKeys.getPrivate(), 0, 30, "SHA256WithRSA", true), obj_caCert });
		// Bob's certificate alone is signed with SHA1WithRSA, which is why the ALGORITHM_OID
		// filter in testFilters lists only him.
		obj_ks.setKeyEntry("bob", obj_bobKeys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate("CN=Bob, O=Beta, C=FR", obj_bobKeys, obj_betaCert, obj_betaKeys.getPrivate(), 0, 30, "SHA1WithRSA", false), obj_betaCert });
		// Written after the first save, so all.p12 holds carol, alice and bob.
		store(obj_ks, "all.p12");
		// For a key entry, KeyStore.getCertificate gives the first certificate of the chain, here
		// alice's own.
		obj_aliceCert = (X509Certificate)obj_ks.getCertificate("alice");

		PDDocument obj_doc = new PDDocument();
		obj_doc.addPage(new PDPage());
		// The ampersand in the name would split the server's form fields unless the applet
		// URL-encodes the document field.
		obj_doc.save(new File(obj_folder, "R&D contract.pdf"));
		obj_doc.close();
	}

	@AfterClass
	public static void tearDown() {
		// A delay of 0 stops the server without waiting for open exchanges.
		obj_server.stop(0);
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator obj_kpg = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA, used for all five pairs that setUp generates.
		obj_kpg.initialize(1024);
		return obj_kpg.generateKeyPair();
	}

	// A certificate valid from a_iFromDays to a_iToDays around today, self-signed without issuer, with key usage and policy when asked
	static X509Certificate certificate(String a_strSubject, KeyPair a_objKeys, X509Certificate a_objIssuer, PrivateKey a_objIssuerKey, int a_iFromDays, int a_iToDays, String a_strAlgorithm, boolean b_extensions) throws Exception {
		X509V3CertificateGenerator obj_gen = new X509V3CertificateGenerator();
		// Serials come from nanoTime, so certificates made one after another get different
		// numbers.
		obj_gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		obj_gen.setSubjectDN(new X500Principal(a_strSubject));
		obj_gen.setIssuerDN(a_objIssuer == null ? new X500Principal(a_strSubject) : a_objIssuer.getSubjectX500Principal());
		// Starts one minute before the requested day, so a_iFromDays 0 gives a certificate that is
		// already valid; -20 gives twenty days and one minute ago.
		obj_gen.setNotBefore(new Date(System.currentTimeMillis() + a_iFromDays * 86400000L - 60000));
		// No slack at the end: carol's -10 ends exactly ten days before creation.
		obj_gen.setNotAfter(new Date(System.currentTimeMillis() + a_iToDays * 86400000L));
		obj_gen.setPublicKey(a_objKeys.getPublic());
		obj_gen.setSignatureAlgorithm(a_strAlgorithm);
		if (b_extensions) {
			// Marked critical; digitalSignature and nonRepudiation are the two values the
			// KEY_USAGE filter asks for in testFilters.
			obj_gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			obj_gen.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(new DERObjectIdentifier("1.3.6.1.4.1.99999.1"))));
		}
		// Signed with the issuer's private key, or with the subject's own key for a root.
		return obj_gen.generate(a_objIssuerKey);
	}

	/**
	 * Saves the entries as they stand at the call, so a later setKeyEntry does not reach a file
	 * already written.
	 */
	static void store(KeyStore a_objKs, String a_strName) throws Exception {
		FileOutputStream obj_fos = new FileOutputStream(new File(obj_folder, a_strName));
		a_objKs.store(obj_fos, "secret".toCharArray());
		obj_fos.close();
	}

	// The arguments a_strFirst, then a_strLast, which the page takes over the first ones
	static String[] concat(String[] a_strFirst, String[] a_strLast) {
		// copyOf pads with nulls up to the combined length, and arraycopy fills that tail.
		// GoSignPage puts each name into a Hashtable, so a later TargetUrl= replaces the default
		// with an empty value.
		String[] a_strAll = Arrays.copyOf(a_strFirst, a_strFirst.length + a_strLast.length);
		System.arraycopy(a_strLast, 0, a_strAll, a_strFirst.length, a_strLast.length);
		return a_strAll;
	}

	// Opens the page on the keystore with the applet's parameters for PDF and the given arguments
	static GoSignPage open(String a_strKeystore, String... a_strArgs) {
		// MSProvider's keystore reads msks.file in engineLoad, so the property has to be set
		// before the page opens.
		System.setProperty("msks.file", new File(obj_folder, a_strKeystore).getPath());
		// Later arguments with the same name replace these, as ContentSource=LOCAL does in
		// testInitErrors.
		String[] a_strParams = { "GoSignRootFolderURL=" + str_rootUrl, "SignatureType=PDF", "SignatureMechanism=ZERO_FOOTPRINT", "ContentSource=REMOTE" };
		GoSignPage obj_page = new GoSignPage(concat(a_strParams, a_strArgs));
		// open() stops at the first call that fails, so the error code seen by the test belongs to
		// that call.
		obj_page.open();
		return obj_page;
	}

	static String message(String a_strFile, int a_iCode) throws Exception {
		Properties obj_props = new Properties();
		// The same language files the server serves under conf/lang; getProperty gives null for a
		// code with no message.
		obj_props.load(GoSignPageTest.class.getResourceAsStream("/conf/lang/" + a_strFile));
		return obj_props.getProperty("gosign.error.message." + a_iCode);
	}

	@Test
	public void testInit() throws Exception {
		// A cached library that is not the server's is downloaded again
		File obj_dll = new File(obj_folder, "ExampleVendor/GoSign/MSKeyStoreJNI.dll");
		// user.home points into obj_folder, so the applet's library cache lies here.
		obj_dll.getParentFile().mkdirs();
		// A new file, not the one that this JVM may have loaded
		obj_dll.delete();
		// Bytes that differ from the server's library, so init has to replace them.
		Files.write(obj_dll.toPath(), "partial".getBytes());
		assertEquals(0, open("all.p12").obj_applet.getErrorCode());
		// Compared with the built copy of lib/MSKeyStoreJNI.dll, the resource the server sends.
		assertArrayEquals(Files.readAllBytes(new File("target/classes/lib/MSKeyStoreJNI.dll").toPath()), Files.readAllBytes(obj_dll.toPath()));
	}

	@Test
	public void testInitErrors() throws Exception {
		// ContentSource=LOCAL replaces REMOTE, and init reports 1002 with the English message.
		GoSignPage obj_page = open("all.p12", "ContentSource=LOCAL");
		assertEquals(1002, obj_page.obj_applet.getErrorCode());
		assertEquals(message("gosign_en.properties", 1002), obj_page.obj_applet.getErrorReason());
		// German only for one open. The finally restores English so later tests in the same JVM
		// still get English reasons.
		Locale.setDefault(Locale.GERMAN);
		try {
			// The reason must equal the 1002 message of gosign_gr.properties.
			assertEquals(message("gosign_gr.properties", 1002), open("all.p12", "SignatureMechanism=DETACHED").obj_applet.getErrorReason());
		} finally {
			Locale.setDefault(Locale.ENGLISH);
		}
		// A keystore path with no file ends with error code 1005.
		assertEquals(1005, open("missing.p12").obj_applet.getErrorCode());
	}

	// Asserts the aliases that the page lists
	static void assertListed(String a_strKeystore, String a_strArg, String... a_strAliases) {
		// Compared as sets, so order does not matter; the argument is the assertion message when
		// the aliases differ.
		assertEquals(a_strArg, new HashSet<String>(Arrays.asList(a_strAliases)), open(a_strKeystore, a_strArg).ht_listedCerts.keySet());
	}

	@Test
	public void testList() {
		GoSignPage obj_page = open("all.p12");
		// The listed name joins CN and O with a comma; alice's C=IT is left out.
		assertEquals("Alice,Alpha", obj_page.ht_listedCerts.get("alice"));
		assertEquals("Bob,Beta", obj_page.ht_listedCerts.get("bob"));
		// Carol is expired and is not listed without SHOW_EXPIRED_CERTIFICATES.
		assertEquals(2, obj_page.ht_listedCerts.size());
		// With no certificate argument, GoSignPage selects the first listed alias.
		assertEquals(obj_page.ht_formFields.get("GoSignCertificateAliases").split("~&~")[0], obj_page.ht_formFields.get("GoSignCertificateList"));
	}

	@Test
	public void testFilters() {
		assertListed("all.p12", "SUBJECT_DN=Alice", "alice");
		// GoSignPage splits only at the first '=', so the value is "cn=bob, o=Beta"; lowercase
		// attribute names still match.
		assertListed("all.p12", "SUBJECT_DN=cn=bob, o=Beta", "bob");
		// A bare CN matches here, and the full CN= form matches on the next line.
		assertListed("all.p12", "ISSUER_DN=Alpha CA", "alice");
		assertListed("all.p12", "ISSUER_DN=CN=Beta CA", "bob");
		assertListed("all.p12", "KEY_USAGE=DIGITAL_SIGNATURE,NON_REPUDIATION", "alice");
		assertListed("all.p12", "POLICY_OID=1.3.6.1.4.1.99999.1", "alice");
		assertListed("all.p12", "ALGORITHM_OID=1.2.840.113549.1.1.5", "bob");
		// Nothing matches: populateCertificateList fails with 1008 and no alias is listed.
		GoSignPage obj_page = open("all.p12", "SUBJECT_DN=Nobody");
		assertFalse(obj_page.ht_listedCerts.containsKey("alice"));
		assertEquals(1008, obj_page.obj_applet.getErrorCode());
	}

	@Test
	public void testExpired() {
		// With expired certificates shown, all three entries of all.p12 are listed.
		assertListed("all.p12", "SHOW_EXPIRED_CERTIFICATES=TRUE", "alice", "bob", "carol");
		assertListed("expired.p12", "SHOW_EXPIRED_CERTIFICATES=TRUE", "carol");
		// Without that filter, expired.p12 has nothing to list and gives 1008, as a filter that
		// matches nothing does.
		assertEquals(1008, open("expired.p12").obj_applet.getErrorCode());
	}

	// Opens the page to sign "R&D contract.pdf", or what the arguments say
	static GoSignPage sign(String a_strKeystore, String... a_strArgs) {
		// Later arguments replace any of these by name, as testSignErrors does.
		String[] a_strSign = { "certificate=alice", "document=R&D contract.pdf", "TargetUrl=" + str_rootUrl + "/sign", "ResultPage=result.html", "ErrorPage=error.html" };
		return open(a_strKeystore, concat(a_strSign, a_strArgs));
	}

	@Test
	public void testSign() throws Exception {
		GoSignPage obj_page = sign("all.p12");
		assertEquals(0, obj_page.obj_applet.getErrorCode());
		assertEquals("result.html", obj_page.str_openedPage);

		// The server writes the result beside the original, adding -signed before .pdf.
		byte[] b_pdf = Files.readAllBytes(new File(obj_folder, "R&D contract-signed.pdf").toPath());
		PDDocument obj_doc = Loader.loadPDF(b_pdf);
		PDSignature obj_signature = obj_doc.getLastSignatureDictionary();
		obj_doc.close();
		// The server asks for adbe.pkcs7.sha1, so the PKCS#7 encapsulates a SHA-1 digest instead
		// of the document bytes.
		assertEquals(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1.getName(), obj_signature.getSubFilter());
		CMSSignedData obj_signedData = new CMSSignedData(obj_signature.getContents(b_pdf));
		// Only the first signer is checked.
		SignerInformation obj_signer = (SignerInformation)obj_signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(obj_signer.verify(obj_aliceCert, new BouncyCastleProvider()));
		Collection obj_certs = obj_signedData.getCertificatesAndCRLs("Collection", new BouncyCastleProvider()).getCertificates(null);
		// Alice's chain as stored: her certificate and Alpha CA's.
		assertEquals(2, obj_certs.size());
		assertTrue(obj_certs.contains(obj_caCert));
		// The digest of the signed byte ranges must equal the encapsulated content, which is what
		// the server returned on its first hit.
		byte[] b_hash = MessageDigest.getInstance("SHA-1").digest(obj_signature.getSignedContent(b_pdf));
		assertArrayEquals(b_hash, (byte[])obj_signedData.getSignedContent().getContent());
	}

	@Test
	public void testSignErrors() {
		// An empty TargetUrl replaces the default and gives 1009.
		assertEquals(1009, sign("all.p12", "TargetUrl=").obj_applet.getErrorCode());
		// An empty ResultPage gives 1010.
		assertEquals(1010, sign("all.p12", "ResultPage=").obj_applet.getErrorCode());
		// Carol is listed once expired certificates are shown, yet signing with her gives 1011.
		assertEquals(1011, sign("all.p12", "SHOW_EXPIRED_CERTIFICATES=TRUE", "certificate=carol").obj_applet.getErrorCode());
		// The server cannot load missing.pdf and answers 500; the applet reports 1012 and opens
		// ErrorPage.
		GoSignPage obj_page = sign("all.p12", "document=missing.pdf");
		assertEquals(1012, obj_page.obj_applet.getErrorCode());
		assertEquals("error.html", obj_page.str_openedPage);
		// /gosign/nothing falls to the file handler, which answers 404; this also gives 1012.
		assertEquals(1012, sign("all.p12", "TargetUrl=" + str_rootUrl + "/nothing").obj_applet.getErrorCode());
		// The form selects an alias that the store lacks, and signDocument, called again on the
		// same applet, returns false.
		assertFalse(sign("all.p12", "certificate=nobody").obj_applet.signDocument());
	}
}
