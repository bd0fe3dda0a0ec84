/*
 * Starts a python3 process that listens on a loopback TCP or UDP port and expects
 * LinuxStats.killProcessListeningOn to end it within five seconds. The TCP test passes true, false
 * and the UDP test passes false, true.
 */
package utils.osstats;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LinuxStatsKillTest {

	@Test(timeout = 20000)
	public void killsTheProcessListeningOnALoopbackPort() throws Exception {
		// Binds and closes to find a port that the Python server can bind next.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		Process p = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/dev/null"))).start();
		try {
			// Polls until the server accepts, so the port has a listener before the kill.
			while (true) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			new LinuxStats().killProcessListeningOn(port, true, false);
			assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		} finally {
			// destroy in finally ends the child even when the kill or the assertion fails.
			p.destroy();
		}
	}

	@Test(timeout = 20000)
	public void killsTheProcessListeningOnALoopbackUdpPort() throws Exception {
		// Binding to port 0 lets the OS choose the port; the script prints it, and the test reads
		// it from the first output line. The script then sleeps 60 seconds to stay alive.
		Process p = new ProcessBuilder("python3", "-c", "import socket,time\ns=socket.socket(socket.AF_INET,socket.SOCK_DGRAM)\n"
				+ "s.bind(('127.0.0.1',0))\nprint(s.getsockname()[1],flush=True)\ntime.sleep(60)").start();
		try {
			int port = Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
			new LinuxStats().killProcessListeningOn(port, false, true);
			assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		} finally {
			p.destroy();
		}
	}
}
