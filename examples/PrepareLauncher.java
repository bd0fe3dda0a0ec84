import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import dortanix.JWPrepare;
import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

/**
 * A launcher's part for JWPrepare: sets up the IPC, writes the launch properties to a file,
 * starts a child JVM on them (this same file, run with the argument "child", whose main calls
 * new JWPrepare().waitForInstructions()), connects to it, pings on channel 99, sends the
 * properties and arguments on channel 0 and reads the child's 123456.
 *
 * java -cp "target/classes:target/lib/*" examples/PrepareLauncher.java [plain] [silent] [expect=APPNAME] [session]
 *   plain          no AES encryption
 *   silent         connect, then send nothing and no pings: the child quits by itself ("[JWPrepare] Quitting")
 *   expect=APPNAME the app name the child must have (its own is ExampleApp)
 *   session        the child runs as a Windows console-session launch (os.name set to "Windows 10") and, 5 s in,
 *                  sets the console session id that the JWNativeAPI stand-in reports to 2; the launcher
 *                  pings but sends nothing, so JWPrepare's session checker is what makes the child quit
 */
public class PrepareLauncher {
	static final String PREFIX = "JWVappPreparation";

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("child")) {
			child(args.length > 1);
			return;
		}
		boolean aes = !Arrays.asList(args).contains("plain");
		boolean silent = Arrays.asList(args).contains("silent");
		boolean session = Arrays.asList(args).contains("session");
		String expect = "";
		for (String a : args) {
			if (a.startsWith("expect=")) expect = a.substring("expect=".length());
		}

		Properties props = new Properties();
		props.setProperty("app_name", "ExampleApp");
		props.setProperty("app_version", "1.0");
		props.setProperty("launch_expect_appname", expect);
		props.setProperty("launch_expect_appversion", "1.0");
		if (session) {
			props.setProperty("launch_in_session", "true");
			props.setProperty("launch_in_specific_session", "false");
		}
		JWSockIPC.setupForIPC(PREFIX, props, aes);

		File propsFile = File.createTempFile("jwprepare", ".properties");
		propsFile.deleteOnExit();
		OutputStream fout = new FileOutputStream(propsFile);
		props.store(fout, "launch properties for the JWPrepare child");
		fout.close();

		File source = new File(PrepareLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djw.launchprops=" + propsFile.getAbsolutePath(), source.getPath(), "child"));
		if (session) command.add("session");
		Process child = new ProcessBuilder(command).inheritIO().start();
		System.out.println("[Launcher] Started the child, encryption " + (aes ? "on" : "off"));

		JWSockIPC ipc = JWSockIPC.connectParent(PREFIX, props);
		ipc.setupMultipleChannels();
		System.out.println("[Launcher] Connected: " + ipc);
		if (silent) {
			System.out.println("[Launcher] Sending nothing");
		} else {
			ipc.setupPingsAndReportClosure(new JWSockIPCListener() {
				public void ipcClosed() {
					System.out.println("[Launcher] The child has gone away");
				}
			}, (short) 99, 10000);
		}
		if (session) {
			System.out.println("[Launcher] Pinging, sending nothing");
		} else if (!silent) {
			Properties appProps = new Properties();
			appProps.setProperty("greeting", "hello from the launcher");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			appProps.store(bout, null);
			String[] appArgs = { "first", "second argument" };

			DataOutputStream out = new DataOutputStream(ipc.getOutChannel((short) 0));
			out.writeInt(bout.size());
			out.write(bout.toByteArray());
			out.writeInt(appArgs.length);
			for (String a : appArgs) out.writeUTF(a);
			out.flush();
			try {
				System.out.println("[Launcher] Child answered " + new DataInputStream(ipc.getInChannel((short) 0)).readInt());
			} catch (IOException x) {
				System.out.println("[Launcher] No answer from the child: " + x);
			}
		}
		int code = child.waitFor();
		ipc.close();
		System.out.println("[Launcher] Child exited with code " + code);
	}

	static void child(boolean changeSession) throws IOException {
		if (changeSession) {
			// the JDK's sockets read os.name when they first load: load them, then pose as Windows for OS.isWindows()
			new ServerSocket(0, 1, InetAddress.getLoopbackAddress()).close();
			System.setProperty("os.name", "Windows 10");
			new Thread() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException x) {
					}
					System.out.println("[Child] Console session id is now 2");
					System.setProperty("jw.tsconsolesessionid", "2");
				}
			}.start();
		}
		Object[] got = new JWPrepare().waitForInstructions();
		System.out.println("[Child] Received properties: " + got[0]);
		System.out.println("[Child] Received arguments: " + Arrays.toString((String[]) got[1]));
		System.exit(0);
	}
}
