package dortanix.hidden;

/**
 * STAND-IN for DortaNix's native Windows library (JNI), which can't be had: it is not part of this
 * source tree and would not load on this machine. Only the call the code makes is here.
 * getTsConsoleSessionId() stands in for Windows' WTSGetActiveConsoleSessionId: it returns the system
 * property "jw.tsconsolesessionid" (default 1), read on each call, so a run can change it.
 */
public class JWNativeAPI {
	private static final JWNativeAPI INSTANCE = new JWNativeAPI();

	public static JWNativeAPI getInstance() {
		return INSTANCE;
	}

	public int getTsConsoleSessionId() {
		return Integer.getInteger("jw.tsconsolesessionid", 1).intValue();
	}
}
