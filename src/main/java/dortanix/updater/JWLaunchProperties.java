package dortanix.updater;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launch properties that the launching side hands this process: a Java properties
 * file whose path is the system property {@value #FILE_PROPERTY}, read once.
 */
public class JWLaunchProperties {
	public static final String FILE_PROPERTY = "jw.launchprops";
	private static Properties props;

	private static synchronized Properties get() {
		if (props == null) {
			props = new Properties();
			String path = System.getProperty(FILE_PROPERTY);
			if (path != null) {
				try {
					InputStream in = new FileInputStream(path);
					try {
						props.load(in);
					} finally {
						in.close();
					}
				} catch (IOException x) {
					System.out.println("[JWLaunchProperties] Unable to read " + path + ": " + x);
				}
			}
		}
		return props;
	}

	/** @return the property, or null when it is absent */
	public static String getProperty(String key) {
		return get().getProperty(key);
	}

	/** Sets a property for this process and for the processes it forks. */
	public static void overrideProperty(String key, String value) {
		get().setProperty(key, value);
	}

	/** @return a copy of the current launch properties, overrides included */
	public static Properties getAll() {
		Properties copy = new Properties();
		copy.putAll(get());
		return copy;
	}
}
