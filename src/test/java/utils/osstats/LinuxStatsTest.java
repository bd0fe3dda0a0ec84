/*
 * Compares LinuxStats readings with this machine: memory against /proc/meminfo, CPU percentage
 * range, uptime, a used root file system and a process entry for this JVM. It also checks the
 * parsing of uptime duration forms. In a child JVM running OsStats, it checks that the battery
 * percentage comes from an upower script placed first on PATH.
 */
package utils.osstats;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LinuxStatsTest {

	private static double meminfoBytes(String meminfo, String key) {
		// Skips past the key and its colon, then takes the number before the first space; meminfo
		// counts in kB, so "MemTotal: 16 kB" gives 16 × 1024 = 16384.
		String rest = meminfo.substring(meminfo.indexOf(key + ":") + key.length() + 1).trim();
		return Double.parseDouble(rest.substring(0, rest.indexOf(' '))) * 1024;
	}

	@Test
	public void updateReadsThisMachine() throws Exception {
		LinuxStats s = new LinuxStats();
		s.update();
		String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
		double total = meminfoBytes(meminfo, "MemTotal"), free = meminfoBytes(meminfo, "MemFree");
		assertEquals(total, s.getMemoryUsed() + s.getMemoryFree(), 0);
		// Used must be within 5% of total from total minus free, since memory can change between
		// the two reads.
		assertEquals(total - free, s.getMemoryUsed(), total * 0.05);
		assertTrue(s.getCpuUsagePercent() >= 0 && s.getCpuUsagePercent() <= 100);
		assertTrue(s.getUptimeMs() > 0);
		boolean root = false;
		for (Stats.DiskSpaceStatistic d : s.getDiskSpaceStatistic())
			root |= d.name.endsWith(" (/)") && d.used > 0;
		assertTrue(root);
		// The RuntimeMXBean name conventionally has the form pid@host, so the part before @ is
		// this JVM's pid.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		boolean me = false;
		for (Stats.ProcessStatistic p : s.getProcessStatistics())
			me |= p.id.equals(pid) && p.cmdLine.contains("java");
		assertTrue(me);
	}

	@Test
	public void additiveTimeReadsTheUptimeForms() {
		LinuxStats s = new LinuxStats();
		assertEquals(24 * 3600000L, s.getAdditiveTime("1 day"));
		assertEquals(24 * 3600000L, new MacOSStats().getAdditiveTime("1 day"));
		// 6:31 reads as 6 hours 31 minutes: (6 × 60 + 31) × 60000 = 23460000 ms.
		assertEquals((6 * 60 + 31) * 60000L, s.getAdditiveTime("6:31"));
		assertEquals(50 * 60000L, s.getAdditiveTime("50 min"));
	}

	@Test(timeout = 60000)
	public void batteryPercentReadsUpower() throws Exception {
		File bin = Files.createTempDirectory("upower").toFile(), upower = new File(bin, "upower");
		// The script prints a battery line and a percentage line in upower's layout, and PATH puts
		// its directory first so the child finds this script.
		Files.write(upower.toPath(), "#!/bin/sh\necho '  battery'\necho '    percentage:          85%'\n".getBytes());
		upower.setExecutable(true);
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "utils.osstats.OsStats").redirectErrorStream(true);
		pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(LinuxStats.readAll(p.getInputStream()));
		p.waitFor();
		assertTrue(out, out.contains("Battery percent: 85\n"));
	}
}
