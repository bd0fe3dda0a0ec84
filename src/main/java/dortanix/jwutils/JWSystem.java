package dortanix.jwutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

public class JWSystem {

	public static String getMyAppName() {
		return JWLaunchProperties.getProperty("app_name");
	}

	public static String getAppBundleVersion() {
		return JWLaunchProperties.getProperty("app_version");
	}

	public static String getUpdateURL() {
		return JWLaunchProperties.getProperty("update_url");
	}

	public static File getMyJreHome() {
		return new File(System.getProperty("java.home"));
	}

	public static File getNativeJavaLauncher() {
		return new File(new File(getMyJreHome(), "bin"), OS.isWindows() ? "java.exe" : "java");
	}

	/**
	 * Starts this program again in a new JVM, with the current launch properties (overrides
	 * included) and returns.
	 * @param appName the app to run, or null for this process's own
	 * @param jvmArgs extra JVM arguments, or null
	 * @param appArgs the program's arguments, or null for those this process was started with
	 * @param waitFor wait for the new JVM to end
	 * @param inheritIO the new JVM writes to this process's output
	 */
	public static Process forkVirtualApp(String appName, String[] jvmArgs, String[] appArgs, boolean waitFor, boolean inheritIO) throws IOException, InterruptedException {
		Properties props = JWLaunchProperties.getAll();
		if (appName != null) props.setProperty("app_name", appName);
		File propsFile = File.createTempFile("jwlaunch", ".properties");
		OutputStream out = new FileOutputStream(propsFile);
		try {
			props.store(out, "JWSystem.forkVirtualApp");
		} finally {
			out.close();
		}

		// sun.java.command holds the main class followed by this program's arguments
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
		String mainClass = command.remove(0);
		if (appArgs != null) command = new ArrayList<String>(Arrays.asList(appArgs));
		command.add(0, mainClass);
		command.add(0, "-D" + JWLaunchProperties.FILE_PROPERTY + "=" + propsFile.getAbsolutePath());
		if (jvmArgs != null) command.addAll(0, Arrays.asList(jvmArgs));
		command.add(0, System.getProperty("java.class.path"));
		command.add(0, "-cp");
		command.add(0, getNativeJavaLauncher().getAbsolutePath());

		ProcessBuilder pb = new ProcessBuilder(command);
		if (inheritIO) pb.inheritIO();
		System.out.println("[JWSystem] Forking " + command);
		Process p = pb.start();
		if (waitFor) p.waitFor();
		return p;
	}
}
