package gosign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the GoSign server, on loopback. It serves GoSignRootFolderURL, http://localhost:&lt;port&gt;/gosign,
 * from the classpath (conf/lang/*.properties, lib/MSKeyStoreJNI.dll), and signs at the target URL /gosign/sign, with PDFBox:
 * the first hit hashes a PDF of the documents folder, the second assembles the applet's PKCS#7 into it.
 * Usage: GoSignServer &lt;port&gt; &lt;documents folder&gt;
 */
public class GoSignServer {

	// Folder of the documents to sign
	File obj_documents = null;

	// The document waiting for its signature
	private PDDocument obj_pendingDoc = null;
	private ExternalSigningSupport obj_pendingSigning = null;
	private ByteArrayOutputStream obj_pendingPdf = null;
	private String str_pendingName = null;

	public static void main(String[] a_strArgs) throws IOException {
		HttpServer obj_server = start(Integer.parseInt(a_strArgs[0]), new File(a_strArgs[1]));
		System.out.println("GoSignRootFolderURL : http://localhost:" + obj_server.getAddress().getPort() + "/gosign");
	}

	/**
	 * Starts the server
	 * @param a_iPort Port on loopback, 0 for any free one
	 * @param a_objDocuments Folder of the documents to sign
	 * @return The running server
	 */
	public static HttpServer start(int a_iPort, File a_objDocuments) throws IOException {
		GoSignServer obj_gosign = new GoSignServer();
		obj_gosign.obj_documents = a_objDocuments;
		HttpServer obj_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_iPort), 0);
		obj_server.createContext("/gosign/", obj_gosign::serveFile);
		obj_server.createContext("/gosign/sign", obj_gosign::sign);
		obj_server.start();
		return obj_server;
	}

	// GET /gosign/<path> answers the classpath resource <path>
	private void serveFile(HttpExchange a_objExchange) throws IOException {
		String str_path = a_objExchange.getRequestURI().getPath().substring("/gosign/".length());
		InputStream obj_is = GoSignServer.class.getClassLoader().getResourceAsStream(str_path);
		if (obj_is == null) {
			answer(a_objExchange, 404, ("Not found: " + str_path).getBytes());
		} else {
			answer(a_objExchange, 200, obj_is.readAllBytes());
			obj_is.close();
		}
	}

	// POST /gosign/sign: the first hit (serverHit=FIRST, the page's fields, certificate) answers the hash, the second sends the PKCS#7
	private synchronized void sign(HttpExchange a_objExchange) throws IOException {
		byte[] b_body = a_objExchange.getRequestBody().readAllBytes();
		String str_body = new String(b_body, "ISO-8859-1");
		int i_status = 200;
		byte[] b_answer = null;
		try {
			b_answer = str_body.startsWith("serverHit=FIRST") ? hash(str_body) : (assemble(b_body) + "\n").getBytes();
		} catch (Exception ex) {
			ex.printStackTrace();
			i_status = 500;
			b_answer = String.valueOf(ex).getBytes();
		}
		answer(a_objExchange, i_status, b_answer);
	}

	/**
	 * Adds a signature, named after the subject of the field certificate, to the document named by the field document
	 * and prepares its incremental save
	 * @return SHA-1 digest of the signed byte range
	 */
	private byte[] hash(String a_strForm) throws Exception {
		String[] a_strFields = a_strForm.split("&");
		str_pendingName = null;
		String str_certificate = null;
		for (int i = 0; i < a_strFields.length; i++) {
			if (a_strFields[i].startsWith("document=")) {
				str_pendingName = URLDecoder.decode(a_strFields[i].substring("document=".length()), "UTF-8");
			} else if (a_strFields[i].startsWith("certificate=")) {
				str_certificate = URLDecoder.decode(a_strFields[i].substring("certificate=".length()), "UTF-8");
			}
		}
		X509Certificate obj_signer = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(str_certificate)));
		obj_pendingSigning = null;
		obj_pendingDoc = Loader.loadPDF(new File(obj_documents, str_pendingName));
		PDSignature obj_signature = new PDSignature();
		obj_signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		obj_signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1);
		obj_signature.setName(obj_signer.getSubjectX500Principal().getName());
		obj_signature.setSignDate(Calendar.getInstance());
		obj_pendingDoc.addSignature(obj_signature);
		obj_pendingPdf = new ByteArrayOutputStream();
		ExternalSigningSupport obj_signing = obj_pendingDoc.saveIncrementalForExternalSigning(obj_pendingPdf);
		byte[] b_hash = MessageDigest.getInstance("SHA-1").digest(obj_signing.getContent().readAllBytes());
		obj_pendingSigning = obj_signing;
		return b_hash;
	}

	/**
	 * Puts the PKCS#7 into the pending document and writes it beside the original as &lt;name&gt;-signed.pdf
	 * @return Name of the signed document
	 */
	private String assemble(byte[] a_bPKCS7) throws Exception {
		if (obj_pendingSigning == null) {
			throw new IllegalStateException("No document waits for its signature");
		}
		ExternalSigningSupport obj_signing = obj_pendingSigning;
		obj_pendingSigning = null;
		obj_signing.setSignature(a_bPKCS7);
		obj_pendingDoc.close();
		String str_signedName = str_pendingName.replaceFirst("\\.pdf$", "") + "-signed.pdf";
		Files.write(new File(obj_documents, str_signedName).toPath(), obj_pendingPdf.toByteArray());
		return str_signedName;
	}

	private void answer(HttpExchange a_objExchange, int a_iStatus, byte[] a_bBody) throws IOException {
		a_objExchange.sendResponseHeaders(a_iStatus, a_bBody.length);
		a_objExchange.getResponseBody().write(a_bBody);
		a_objExchange.close();
	}
}
