package com.quanevik.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MacOSServiceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void plistHoldsCommandFolderAndSessionTypes() {
		String p = PListCreator.getPList("com.x.svc", "/bin/prog", new String[] {"-a", "b"}, true, "/opt/x",
				new String[] {MacOSServiceManager.SESSION_TYPE_AQUA, MacOSServiceManager.SESSION_TYPE_LOGIN}, true);
		assertTrue(p, p.contains("<key>Label</key>\n\t<string>com.x.svc</string>\n\t<key>ProgramArguments</key>\n\t<array>\n"
				+ "\t\t<string>/bin/prog</string>\n\t\t<string>-a</string>\n\t\t<string>b</string>\n\t</array>\n"));
		assertTrue(p, p.contains("<key>KeepAlive</key>\n\t<true/>\n\t<key>WorkingDirectory</key>\n\t<string>/opt/x</string>\n"
				+ "\t<key>LimitLoadToSessionType</key>\n\t<array>\n\t\t<string>Aqua</string>\n\t\t<string>LoginWindow</string>\n"
				+ "\t</array>\n\t<key>RunAtLoad</key>\n\t<true/>\n\t<key>AbandonProcessGroup</key>\n\t<true/>\n</dict>\n</plist>\n"));
	}

	@Test
	public void plistLeavesOutWhatIsNotGiven() {
		String p = PListCreator.getPList("l", null, new String[] {"/bin/prog"}, false, null, null, false);
		assertTrue(p, p.contains("<array>\n\t\t<string>/bin/prog</string>\n\t</array>\n"));
		assertTrue(p, p.contains("<key>KeepAlive</key>\n\t<false/>\n\t<key>RunAtLoad</key>"));
		assertTrue(p, !p.contains("WorkingDirectory") && !p.contains("LimitLoad") && !p.contains("Abandon"));
	}

	/** Child JVM: prints the console users, then MacOSServiceManager.main (uid and pid of "exampleuser"). */
	public static void main(String[] args) throws Exception {
		System.out.println("users " + Arrays.toString(MacOSServiceManager.getAllConsoleUsers()));
		MacOSServiceManager.main(args);
	}

	private void tool(String name, String output) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), ("#!/bin/sh\ncat <<'E'\n" + output + "E\n").getBytes(StandardCharsets.UTF_8));
		f.setExecutable(true);
	}

	@Test
	public void consoleUsersUidAndPidParsedFromMacOSOutput() throws Exception {
		tool("w", "alice    console  -                 9:02       - -\n"
				+ "alice    s000     -                10:21       - w -h\n"
				+ "bob      console  -                Mon09   2days -\n");
		tool("id", "uid=501(exampleuser) gid=20(staff) groups=20(staff),12(everyone)\n");
		tool("ps", "USER          PID COMMAND\n"
				+ "exampleuser     1 /sbin/launchd\n"
				+ "exampleuser    88 /usr/libexec/distnoted agent\n"
				+ "root           95 /usr/sbin/syslogd\n"
				+ "exampleuser   120 /System/Library/CoreServices/loginwindow.app/Contents/MacOS/loginwindow\n"
				+ "exampleuser   300 /Applications/Foo.app/Contents/MacOS/foo\n");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MacOSServiceManagerTest.class.getName());
		pb.environment().put("PATH", tmp.getRoot() + ":" + System.getenv("PATH"));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(readAll(p), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("users [alice, bob]\n"));
		assertTrue(out, out.contains("Not using console: alice    s000"));
		assertTrue(out, out.endsWith("\n501\n120\n"));
	}

	private static byte[] readAll(Process p) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = p.getInputStream().read(buf)) != -1;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
