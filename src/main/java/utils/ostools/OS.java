package utils.ostools;

/**
 * Tells which operating system this JVM runs on, from the os.name and os.version
 * system properties, read on every call.
 */
public class OS {

	private static String name() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return name().startsWith("windows");
	}

	public static boolean isMacOS() {
		return name().startsWith("mac");
	}

	public static boolean isLinux() {
		return name().startsWith("linux");
	}

	public static boolean isWindowsVistaOrAbove() {
		return isWindows() && versionAtLeast(6, 0);
	}

	public static boolean isMacOS_10_11_OrLater() {
		return isMacOS() && versionAtLeast(10, 11);
	}

	private static boolean versionAtLeast(int major, int minor) {
		String[] parts = System.getProperty("os.version", "0").split("[^0-9]+");
		try {
			int maj = Integer.parseInt(parts[0]);
			int min = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return maj > major || (maj == major && min >= minor);
		} catch (NumberFormatException x) {
			return false;
		}
	}
}
