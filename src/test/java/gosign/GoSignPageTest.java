package gosign;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The applet's jobs, run through the page stand-in against the GoSign server stand-in
 */
public class GoSignPageTest {

	static File obj_folder = new File("target/gosign-test").getAbsoluteFile();
	static HttpServer obj_server = null;
	static String str_rootUrl = null;
	static KeyPair obj_caKeys = null;
	static X509Certificate obj_caCert = null;

	@BeforeClass
	public static void setUp() throws Exception {
		obj_folder.mkdirs();
		// The applet keeps its files in ~/ExampleVendor/GoSign
		System.setProperty("user.home", obj_folder.getPath());
		System.setProperty("msks.password", "secret");
		Locale.setDefault(Locale.ENGLISH);
		obj_server = GoSignServer.start(0, obj_folder);
		str_rootUrl = "http://localhost:" + obj_server.getAddress().getPort() + "/gosign";

		obj_caKeys = keyPair();
		obj_caCert = certificate("CN=Alpha CA, O=Alpha", obj_caKeys, null, obj_caCert, 0, 1);
		KeyStore obj_ks = KeyStore.getInstance("PKCS12");
		obj_ks.load(null, null);
		KeyPair obj_keys = keyPair();
		obj_ks.setKeyEntry("alice", obj_keys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate("CN=Alice, O=Alpha, C=IT", obj_keys, obj_caKeys, obj_caCert, 0, 1), obj_caCert });
		store(obj_ks, "all.p12");
	}

	@AfterClass
	public static void tearDown() {
		obj_server.stop(0);
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator obj_kpg = KeyPairGenerator.getInstance("RSA");
		obj_kpg.initialize(1024);
		return obj_kpg.generateKeyPair();
	}

	// A certificate valid from a_iFromDays to a_iToDays around today, issued by a_objIssuerKeys (itself when null)
	static X509Certificate certificate(String a_strSubject, KeyPair a_objKeys, KeyPair a_objIssuerKeys, X509Certificate a_objIssuer, int a_iFromDays, int a_iToDays) throws Exception {
		X509V3CertificateGenerator obj_gen = new X509V3CertificateGenerator();
		obj_gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		obj_gen.setSubjectDN(new X500Principal(a_strSubject));
		obj_gen.setIssuerDN(a_objIssuer == null ? new X500Principal(a_strSubject) : a_objIssuer.getSubjectX500Principal());
		obj_gen.setNotBefore(new Date(System.currentTimeMillis() + a_iFromDays * 86400000L - 60000));
		obj_gen.setNotAfter(new Date(System.currentTimeMillis() + a_iToDays * 86400000L));
		obj_gen.setPublicKey(a_objKeys.getPublic());
		obj_gen.setSignatureAlgorithm("SHA256WithRSA");
		return obj_gen.generate((a_objIssuerKeys == null ? a_objKeys : a_objIssuerKeys).getPrivate());
	}

	static void store(KeyStore a_objKs, String a_strName) throws Exception {
		FileOutputStream obj_fos = new FileOutputStream(new File(obj_folder, a_strName));
		a_objKs.store(obj_fos, "secret".toCharArray());
		obj_fos.close();
	}

	// Opens the page on the keystore with the applet's parameters for PDF and the given arguments
	static GoSignPage open(String a_strKeystore, String... a_strArgs) {
		System.setProperty("msks.file", new File(obj_folder, a_strKeystore).getPath());
		String[] a_strParams = { "GoSignRootFolderURL=" + str_rootUrl, "SignatureType=PDF", "SignatureMechanism=ZERO_FOOTPRINT", "ContentSource=REMOTE" };
		String[] a_strAll = new String[a_strParams.length + a_strArgs.length];
		System.arraycopy(a_strParams, 0, a_strAll, 0, a_strParams.length);
		System.arraycopy(a_strArgs, 0, a_strAll, a_strParams.length, a_strArgs.length);
		GoSignPage obj_page = new GoSignPage(a_strAll);
		obj_page.open();
		return obj_page;
	}

	static String message(String a_strFile, int a_iCode) throws Exception {
		Properties obj_props = new Properties();
		obj_props.load(GoSignPageTest.class.getResourceAsStream("/conf/lang/" + a_strFile));
		return obj_props.getProperty("gosign.error.message." + a_iCode);
	}

	@Test
	public void testInit() {
		assertEquals(0, open("all.p12").obj_applet.getErrorCode());
	}

	@Test
	public void testInitErrors() throws Exception {
		GoSignPage obj_page = open("all.p12", "ContentSource=LOCAL");
		assertEquals(1002, obj_page.obj_applet.getErrorCode());
		assertEquals(message("gosign_en.properties", 1002), obj_page.obj_applet.getErrorReason());
		Locale.setDefault(Locale.GERMAN);
		try {
			assertEquals(message("gosign_gr.properties", 1002), open("all.p12", "SignatureMechanism=DETACHED").obj_applet.getErrorReason());
		} finally {
			Locale.setDefault(Locale.ENGLISH);
		}
		assertEquals(1005, open("missing.p12").obj_applet.getErrorCode());
	}
}
