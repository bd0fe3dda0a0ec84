package utils.string;

public class StringUtil {

	/** true for "true", "yes", "on" or "1", in any case */
	public static boolean stringIsTrue(String s) {
		if (s == null) return false;
		s = s.trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
	}

	/** true for "false", "no", "off" or "0", in any case */
	public static boolean stringIsFalse(String s) {
		if (s == null) return false;
		s = s.trim().toLowerCase();
		return s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0");
	}
}
