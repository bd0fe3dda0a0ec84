/*
 * Serves a failover page from a local HTTP server and points failover_update_url at it, with
 * update_url on host p2; each test sets the page content through the shared page field.
 * checkTargetURL and doCheckNow are called in this JVM. The relaunch tests instead run main in a
 * child JVM given the same two properties. There, checkSetup consults a listener that answers each
 * postponement request with the delays passed as arguments. Each page lists server aliases per
 * level plus a use line, and the tests expect the target to keep update_url's path on the server
 * that is chosen.
 */
package dortanix.failover;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import dortanix.updater.GenericUpdaterTest;
import dortanix.updater.JWLaunchProperties;

public class FailoverMonitorTest {
	static final String SERVERS = "primary_one=http://p1/\nprimary_two=http://p2/\nbackup_one=http://b1/\nbackup_two=http://b2:81\n";
	static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread assigns it.
	 */
	static volatile String page;
	static String pageURL;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = page.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		pageURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/shtarget.txt";
		JWLaunchProperties.overrideProperty("failover_update_url", pageURL);
		JWLaunchProperties.overrideProperty("update_url", "http://p2/app/u/");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Child JVM: checkSetup with a listener answering the given delays in turn. */
	public static void main(final String[] delays) {
		FailoverMonitor.checkSetup(false, new FailoverListener() {
			int i;

			public long mustFailoverTo(String newURL, long maxWaitTimestamp, long autoSwitchAfterMS) {
				// Each call takes the next delay and the last one repeats once they run out; with
				// 200 and 120000, the third call still gets 120000.
				return Long.parseLong(delays[Math.min(i++, delays.length - 1)]);
			}

			public void prepareForRelaunch(String newURL) {
				System.out.println("prepare " + newURL);
			}
		});
	}

	@Test
	public void makeKeepsPathOnNewServer() {
		// The path /app/u/x.txt is kept while scheme, host and port come from the new server.
		assertEquals("https://b:8443/app/u/x.txt", FailoverMonitor.make("http://a/app/u/x.txt", "https://b:8443"));
	}

	@Test
	public void findsTargetForAliasAndLevel() {
		page = "use=backup\nmax-wait-mins=2\n" + SERVERS;
		FailoverMonitor.TargetURL t = FailoverMonitor.checkTargetURL();
		assertEquals("http://b2:81/app/u/", t.switchTo);
		// max-wait-mins=2 gives 2 × 60000 = 120000 ms.
		assertEquals(120000, t.maxWaitMS);
	}

	@Test
	public void forcedCheckGivesTargetAtLevelInUse() throws Exception {
		page = "use=primary\nfailover-sleep-secs=5\n" + SERVERS;
		assertEquals("http://p2/app/u/", FailoverMonitor.checkTargetURL().switchTo);
		// failover-sleep-secs=5 makes doCheckNow return 5000; the next test expects 10000 when the
		// page gives no sleep.
		assertEquals(5000, FailoverMonitor.doCheckNow(new URL(pageURL), null));
	}

	@Test
	public void pageWithoutUseSwitchesNothing() throws Exception {
		page = SERVERS;
		assertNull(FailoverMonitor.checkTargetURL().switchTo);
		assertEquals(10000, FailoverMonitor.doCheckNow(new URL(pageURL), null));
	}

	private String relaunch(String pageHead, String... delays) throws Exception {
		page = pageHead + SERVERS;
		String[] cmd = new String[delays.length + 1];
		cmd[0] = FailoverMonitorTest.class.getName();
		System.arraycopy(delays, 0, cmd, 1, delays.length);
		// The overrides set in serve exist only in this JVM, so the child gets the same two
		// properties through its launch file.
		String out = GenericUpdaterTest.runJava(tmp.getRoot(), "failover_update_url=" + pageURL + "\nupdate_url=http://p2/app/u/\n", cmd);
		assertTrue(out, out.contains("Relaunching now\n") && out.contains("prepare http://b2:81/app/u/") && out.endsWith("exit=0"));
		return out;
	}

	@Test
	public void noPostponingWhenMaxWaitIsZero() throws Exception {
		// With max-wait-mins=0 the relaunch must go ahead without offering a delay, even though
		// the listener would ask for 60000.
		String out = relaunch("use=backup\nmax-wait-mins=0\n", "60000");
		assertTrue(out, out.contains("Not giving the option to postpone") && !out.contains("Asked to postpone"));
	}

	@Test
	public void postponesUntilTheLimitRunsOut() throws Exception {
		// A limit of one minute admits the first 200 ms postponement; the next request, 120000 ms,
		// goes past the limit, so the relaunch proceeds.
		String out = relaunch("use=backup\nmax-wait-mins=1\n", "200", "120000");
		assertTrue(out, out.contains("Asked to postpone 200ms") && out.contains("Time limit exceeded."));
	}
}
