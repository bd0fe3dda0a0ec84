package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command to its end and returns {stdout, stderr}. It never throws: a command
 * that cannot be started gives empty output.
 */
public class RunCommandGetOutput {

	public static String[] runCommandGetOutput(String command) {
		try {
			return collect(Runtime.getRuntime().exec(command));
		} catch (IOException x) {
			return new String[] {"", ""};
		}
	}

	public static String[] runCommandGetOutput(String[] command) {
		return runCommandGetOutput(command, null);
	}

	public static String[] runCommandGetOutput(String[] command, File workingDir) {
		try {
			return collect(Runtime.getRuntime().exec(command, null, workingDir));
		} catch (IOException x) {
			return new String[] {"", ""};
		}
	}

	private static String[] collect(Process p) {
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final InputStream errIn = p.getErrorStream();
		Thread t = new Thread("RunCommandGetOutput-stderr") {
			public void run() {
				copy(errIn, err);
			}
		};
		t.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		try {
			t.join();
			p.waitFor();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		return new String[] {out.toString(), err.toString()};
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} catch (IOException x) {
		}
	}
}
