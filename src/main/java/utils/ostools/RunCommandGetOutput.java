package utils.ostools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import utils.stream.StreamUtils;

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

	private static String[] collect(final Process p) {
		final String[] ret = {"", ""};
		Thread t = new Thread("RunCommandGetOutput-stderr") {
			public void run() {
				ret[1] = read(p.getErrorStream());
			}
		};
		t.start();
		ret[0] = read(p.getInputStream());
		try {
			t.join();
			p.waitFor();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		return ret;
	}

	private static String read(InputStream in) {
		try {
			return new String(StreamUtils.readAll(in));
		} catch (IOException x) {
			return "";
		}
	}
}
