package dortanix.jwutils.network;

public class JWNet {

	/**
	 * Lets this JVM's HTTP requests (HttpURLConnection) set any header, the restricted
	 * ones (Host, Connection, Content-Length, Origin...) included. The JDK reads the setting
	 * once, when its HTTP client is first loaded: call this before any HTTP request.
	 */
	public static void tryForceHttpAgentUnrestrictive() {
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}
}
