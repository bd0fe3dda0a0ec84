/*
 * Checks how a prepared child JVM gets its properties and arguments from a parent over JWSockIPC.
 * launch writes the app name and version, the expected name and version, and the IPC setup keys
 * into a temporary properties file. It starts Child with that file as jw.launchprops, then
 * connects as parent and sends instructions on channel 0. The child prints what
 * waitForInstructions returned. The parent reads one int back, or records none when the child has
 * already left because the expected app name differs.
 */
package dortanix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import dortanix.jwutils.JWSockIPC;
import utils.stream.StreamUtils;

public class JWPrepareTest {

	/** The prepared child's main. */
	public static class Child {
		public static void main(String[] args) {
			Object[] got = new JWPrepare().waitForInstructions();
			System.out.println("props " + got[0] + " args " + Arrays.toString((String[]) got[1]));
			System.exit(0);
		}
	}

	/** Launches the child expecting the given app name, sends it its instructions; returns the child's output and its answer. */
	static String[] launch(String expectApp) throws Exception {
		Properties props = new Properties();
		props.setProperty("app_name", "TestApp");
		props.setProperty("app_version", "2.0");
		props.setProperty("launch_expect_appname", expectApp);
		props.setProperty("launch_expect_appversion", "2.0");
		// Adds the IPC keys to props before they are stored, so they reach the file the child
		// reads.
		JWSockIPC.setupForIPC("JWVappPreparation", props, true);
		File file = File.createTempFile("jwpreparetest", ".properties");
		file.deleteOnExit();
		FileOutputStream fout = new FileOutputStream(file);
		props.store(fout, null);
		fout.close();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djw.launchprops=" + file, Child.class.getName()).redirectErrorStream(true).start();

		JWSockIPC ipc = JWSockIPC.connectParent("JWVappPreparation", props);
		ipc.setupMultipleChannels();
		// Pings on channel 99 with 10000 as the timeout.
		ipc.setupPingsAndReportClosure(null, (short) 99, 10000);
		String answer;
		try {
			DataOutputStream out = new DataOutputStream(ipc.getOutChannel((short) 0));
			// The properties go as a byte length followed by the raw bytes, then the argument
			// count 2 and each argument as UTF; the space in "b c" checks that an argument arrives
			// whole.
			byte[] sent = "k=v\n".getBytes("ISO-8859-1");
			out.writeInt(sent.length);
			out.write(sent);
			out.writeInt(2);
			out.writeUTF("a");
			out.writeUTF("b c");
			out.flush();
			answer = "" + new DataInputStream(ipc.getInChannel((short) 0)).readInt();
		} catch (IOException x) { // the child has gone
			answer = "none";
		}
		String output = new String(StreamUtils.readAll(p.getInputStream()));
		// Both cases need exit code 0, including the child that refuses another app's
		// instructions.
		assertEquals(0, p.waitFor());
		ipc.close();
		return new String[] { output, answer };
	}

	@Test
	public void childReceivesPropertiesAndArguments() throws Exception {
		String[] r = launch("TestApp");
		assertTrue(r[0], r[0].contains("props {k=v} args [a, b c]"));
		// 123456 is the int the child is expected to answer with once it has taken its
		// instructions.
		assertEquals("123456", r[1]);
	}

	@Test
	public void childOfAnotherAppExits() throws Exception {
		String[] r = launch("OtherApp");
		assertTrue(r[0], r[0].contains("Actual virtual app is TestApp, exiting..."));
		assertFalse(r[0], r[0].contains("props "));
		assertEquals("none", r[1]);
	}
}
