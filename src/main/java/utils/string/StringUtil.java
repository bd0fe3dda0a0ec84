package utils.string;

public class StringUtil {

	/** true for "true", in any case */
	public static boolean stringIsTrue(String s) {
		return "true".equalsIgnoreCase(s);
	}

	/** true for "false", in any case */
	public static boolean stringIsFalse(String s) {
		return "false".equalsIgnoreCase(s);
	}
}
