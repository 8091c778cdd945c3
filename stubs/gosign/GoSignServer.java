package gosign;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the GoSign server, on loopback. It serves GoSignRootFolderURL, http://localhost:&lt;port&gt;/gosign,
 * from the classpath (conf/lang/*.properties, lib/MSKeyStoreJNI.dll).
 * Usage: GoSignServer &lt;port&gt; &lt;documents folder&gt;
 */
public class GoSignServer {

	// Folder of the documents to sign
	File obj_documents = null;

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

	private void answer(HttpExchange a_objExchange, int a_iStatus, byte[] a_bBody) throws IOException {
		a_objExchange.sendResponseHeaders(a_iStatus, a_bBody.length);
		a_objExchange.getResponseBody().write(a_bBody);
		a_objExchange.close();
	}
}
