package com.quanevik.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class LinuxServiceManagerTest {

	/** Keeps files in memory and answers commands: those starting with one of ok succeed, the rest fail. */
	static class Fake extends LinuxServiceManager {
		final TreeMap<String, String> files = new TreeMap<String, String>();
		final TreeMap<String, String> written = new TreeMap<String, String>();
		final List<String> commands = new ArrayList<String>();
		final String[] ok;
		String dirs = "/etc/(init\\.d|init|systemd/system)";

		Fake(String... ok) {
			this.ok = ok;
		}

		protected void writeFile(File f, byte[] dat) {
			files.put(f.getPath(), new String(dat));
			written.put(f.getPath(), new String(dat));
		}

		protected boolean fileExists(File f) {
			return files.containsKey(f.getPath()) || fileIsDir(f);
		}

		protected boolean fileIsDir(File f) {
			return f.getPath().matches(dirs);
		}

		protected boolean fileDelete(File f) {
			return files.remove(f.getPath()) != null;
		}

		protected String getFullPath(File f) {
			return f.getPath();
		}

		protected int runCommand(String[] command) {
			String c = String.join(" ", command).replace("/bin/sh -c ", "");
			commands.add(c);
			if (c.startsWith("ln -sf ")) {
				files.put(c.split(" ")[3], "link");
			}
			for (String o : ok) {
				if (c.startsWith(o)) {
					return 0;
				}
			}
			return 127;
		}

		void assertOrder(String... prefixes) {
			int at = 0;
			for (String p : prefixes) {
				while (at < commands.size() && !commands.get(at).startsWith(p)) {
					at++;
				}
				assertTrue(p + " not in order in " + commands, at < commands.size());
			}
		}
	}

	private static final String[] LINKS = { "/etc/init.d/mysvc", "/etc/rc0.d/K20mysvc", "/etc/rc1.d/K20mysvc", "/etc/rc2.d/S80mysvc",
			"/etc/rc3.d/S80mysvc", "/etc/rc4.d/S80mysvc", "/etc/rc5.d/S80mysvc", "/etc/rc6.d/K20mysvc" };

	@Test
	public void upstartThenSystemdFailSoInitDInstallsWithRunLevelLinks() throws Exception {
		Fake m = new Fake("initctl --version", "systemctl -h", "/sbin/chkconfig -h", "/sbin/service -h", "chmod", "chown", "ln -sf",
				"/etc/init.d/mysvc start");
		m.installAndStart("My Svc", "Demo", "/opt/x --run", "/opt/x --stop", "/opt", true);

		m.assertOrder("initctl reload-configuration", "systemctl daemon-reload", "/sbin/chkconfig --add mysvc", "/etc/insserv --help",
				"ln -sf /etc/init.d/mysvc /etc/rc0.d/K20mysvc", "/sbin/chkconfig mysvc on", "systemctl start mysvc.service",
				"/sbin/service mysvc start", "/etc/init.d/mysvc start");
		assertEquals(Arrays.asList(LINKS), new ArrayList<String>(m.files.keySet()));

		assertEquals("# Upstart script for mysvc\ndescription \"Demo\"\n\n# Specify the target run levels\nstart on runlevel [2345]\n"
				+ "stop on runlevel [016]\n\n# Automatically restart process\nrespawn\n\nchdir /opt\nexec /opt/x --run\n",
				m.written.get("/etc/init/mysvc.conf"));
		assertEquals("[Unit]\nDescription=Demo\nAfter=network.target\n\n[Service]\nWorkingDirectory=/opt\nExecStart=/opt/x --run\n\n"
				+ "[Install]\nWantedBy=multi-user.target\n", m.written.get("/etc/systemd/system/mysvc.service"));
		String initD = m.files.get("/etc/init.d/mysvc");
		for (String line : new String[] { "# chkconfig: 2345 80 20", "# Default-Start: 2 3 4 5", "# Default-Stop: 0 1 6", "\tcd \"/opt\"",
				"\t/opt/x --run &", "\t/opt/x --stop" }) {
			assertTrue(line, initD.contains(line + "\n"));
		}
	}

	@Test
	public void systemdInstallKeepsEnabledUnitWantedByMultiUserTarget() throws Exception {
		Fake m = new Fake("systemctl", "chmod", "chown");
		m.installAndStart("mysvc", "Demo", "/opt/x", null, "/opt", false);
		m.assertOrder("systemctl daemon-reload", "systemctl enable mysvc", "systemctl start mysvc");
		assertTrue(m.files.toString(), m.files.get("/etc/systemd/system/mysvc.service").endsWith("WantedBy=multi-user.target\n"));
	}

	@Test
	public void removeStopsAndDeletesScriptAndLinks() throws Exception {
		Fake m = new Fake("/sbin/chkconfig -h", "chmod", "chown", "ln -sf", "service -h", "service mysvc");
		m.installAndStart("mysvc", "Demo", "/opt/x", "/opt/y", "/opt", false);
		assertEquals(LINKS.length, m.files.size());
		m.commands.clear();

		m.remove("MySvc");
		m.assertOrder("service mysvc stop", "/sbin/chkconfig --del mysvc");
		assertTrue(m.files.toString(), m.files.isEmpty());
	}

	@Test
	public void initDScriptGoesToRcDInitDWhenOnlyThatExists() throws Exception {
		Fake m = new Fake();
		m.dirs = "/etc/rc\\.d/init\\.d";
		m.installAndStart("mysvc", "Demo", "/opt/x", null, "/opt", false);
		assertTrue(m.files.toString(), m.files.containsKey("/etc/rc.d/init.d/mysvc"));
	}

	@Test(timeout = 20000)
	public void generatedInitDScriptStartsAndStops() throws Exception {
		File dir = Files.createTempDirectory("svc dir").toFile();
		Fake m = new Fake();
		m.installAndStart("t", "Test", "sh -c 'echo $$ > pid; exec sleep 30'", "kill $(cat pid) && rm pid", dir.getPath(), false);
		File script = new File(dir, "t.sh");
		Files.write(script.toPath(), m.files.get("/etc/init.d/t").getBytes());

		assertEquals(0, new ProcessBuilder("bash", script.getPath(), "start").start().waitFor());
		File pid = new File(dir, "pid");
		while (!pid.exists() || pid.length() == 0) {
			Thread.sleep(50);
		}
		assertEquals(0, new ProcessBuilder("bash", script.getPath(), "stop").start().waitFor());
		assertTrue(!pid.exists());
		script.delete();
		dir.delete();
	}
}
