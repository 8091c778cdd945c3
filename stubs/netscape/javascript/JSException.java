package netscape.javascript;

/**
 * Stand-in for the exception of the browser's LiveConnect bridge (the Java Plug-in's netscape.javascript):
 * thrown when a call into the page's JavaScript fails.
 */
public class JSException extends RuntimeException {

	public JSException(String a_strMessage) {
		super(a_strMessage);
	}
}
