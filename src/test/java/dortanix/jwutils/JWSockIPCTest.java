/*
 * Connects both ends of JWSockIPC inside one JVM. The parent runs in the test thread and the child
 * in a helper thread, and the child finds its settings through JWLaunchProperties as a launched
 * child would. Once both sides have called setupMultipleChannels, the tests exchange data on
 * numbered channels and check that concurrent writers and readers on two channels keep their
 * streams apart. They also check that the ping-based closure listener fires exactly once, whether
 * the peer closes or simply sends nothing. The last test plays the parent with plain sockets to
 * show that the child keeps the connection the parent confirms, not the one it drops.
 */
package dortanix.jwutils;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import dortanix.updater.JWLaunchProperties;
import utils.stream.StreamUtils;

public class JWSockIPCTest {

	/** The parent side in this thread, the child side (reading the launch properties) in another. */
	static JWSockIPC[] connect(final String prefix, boolean aes) throws Exception {
		Properties props = new Properties();
		JWSockIPC.setupForIPC(prefix, props, aes);
		// Copies the IPC keys that setupForIPC put into props into the process-wide overrides,
		// because connectChild receives only the prefix.
		for (String k : props.stringPropertyNames()) JWLaunchProperties.overrideProperty(k, props.getProperty(k));
		final JWSockIPC[] child = new JWSockIPC[1];
		Thread t = new Thread() {
			public void run() {
				try {
					child[0] = JWSockIPC.connectChild(prefix);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		};
		// The child connects in its own thread so both ends can connect at once; join makes sure
		// the child has its end before channels are set up on both.
		t.start();
		JWSockIPC parent = JWSockIPC.connectParent(prefix, props);
		t.join();
		parent.setupMultipleChannels();
		child[0].setupMultipleChannels();
		return new JWSockIPC[] { parent, child[0] };
	}

	static void handshake(String prefix, boolean aes) throws Exception {
		JWSockIPC[] p = connect(prefix, aes);
		OutputStream out = p[0].getOutChannel((short) 0);
		StreamUtils.writeString(out, "to the child");
		out.flush();
		assertEquals("to the child", StreamUtils.readString(p[1].getInChannel((short) 0)));
		out = p[1].getOutChannel((short) 0);
		StreamUtils.writeInt(out, 123456);
		out.flush();
		assertEquals(123456, StreamUtils.readInt(p[0].getInChannel((short) 0)));
		p[0].close();
		p[1].close();
	}

	@Test
	public void handshakeEncrypted() throws Exception {
		handshake("ipctest-aes", true);
	}

	@Test
	public void twoChannelsReadByTwoThreadsAtOnce() throws Exception {
		final JWSockIPC[] p = connect("ipctest-channels", true);
		// The ids include a negative value, so both signs of a short channel id are exercised.
		final short[] ids = { 1, -1 };
		final Throwable[] failed = new Throwable[2];
		Thread[] threads = new Thread[4];
		for (int i = 0; i < 2; i++) {
			final int c = i;
			threads[i] = new Thread() {
				public void run() {
					try {
						OutputStream out = p[0].getOutChannel(ids[c]);
						for (int n = 0; n < 2000; n++) {
							// Writer c sends n*2+c: channel 1 carries 0, 2, 4 and channel -1
							// carries 1, 3, 5. Any mixing between channels shows up as a wrong
							// number at the reader.
							StreamUtils.writeInt(out, n * 2 + c);
							// Flushing every seventh value sends data in uneven chunks that the
							// two writers interleave on the shared connection.
							if (n % 7 == 0) out.flush();
						}
						out.flush();
					} catch (Throwable x) {
						failed[c] = x;
					}
				}
			};
			threads[i + 2] = new Thread() {
				public void run() {
					try {
						InputStream in = p[1].getInChannel(ids[c]);
						for (int n = 0; n < 2000; n++) assertEquals(n * 2 + c, StreamUtils.readInt(in));
					} catch (Throwable x) {
						// Reader and writer of a channel share failed[c], so one failure per
						// channel is kept.
						failed[c] = x;
					}
				}
			};
		}
		for (Thread t : threads) t.start();
		for (Thread t : threads) {
			// A thread still alive after 10 seconds fails the test instead of hanging it.
			t.join(10000);
			assertFalse(t.isAlive());
		}
		assertNull(failed[0]);
		assertNull(failed[1]);
		p[0].close();
		p[1].close();
	}

	static AtomicInteger watch(JWSockIPC ipc, short channel) {
		final AtomicInteger calls = new AtomicInteger();
		ipc.setupPingsAndReportClosure(new JWSockIPCListener() {
			public void ipcClosed() {
				calls.incrementAndGet();
			}
		}, channel, 2000);
		return calls;
	}

	static void awaitCall(AtomicInteger calls) throws InterruptedException {
		// Polls for up to 10 seconds, then waits another half second so that a second, unwanted
		// call would be counted before the check.
		for (int i = 0; i < 100 && calls.get() == 0; i++) Thread.sleep(100);
		Thread.sleep(500);
		assertEquals(1, calls.get());
	}

	@Test
	public void closedPeerReportedOnce() throws Exception {
		JWSockIPC[] p = connect("ipctest-close", false);
		// Both ends ping on channel 5; only the child side's closure reports are counted.
		watch(p[0], (short) 5);
		AtomicInteger calls = watch(p[1], (short) 5);
		Thread.sleep(3000); // longer than the timeout: the pings keep it open
		assertEquals(0, calls.get());
		p[0].close();
		awaitCall(calls);
		p[1].close();
	}

	@Test
	public void silentPeerReportedAfterTimeout() throws Exception {
		JWSockIPC[] p = connect("ipctest-silent", false);
		// The parent never sets up pings, so the child is expected to report closure once its
		// timeout passes.
		AtomicInteger calls = watch(p[1], (short) 5);
		awaitCall(calls);
		p[0].close();
		p[1].close();
	}

	@Test
	public void childTakesTheConfirmedConnectionNotTheDroppedOne() throws Exception {
		ServerSocket parent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// servport was free a moment ago and is given to the child as its server port; the test
		// connects to it as the parent would.
		int servport = free.getLocalPort();
		free.close();
		JWLaunchProperties.overrideProperty("jwsockipc.hostnameipctest-drop", "127.0.0.1");
		JWLaunchProperties.overrideProperty("jwsockipc.serverportipctest-drop", "" + servport);
		JWLaunchProperties.overrideProperty("jwsockipc.clientportipctest-drop", "" + parent.getLocalPort());
		final JWSockIPC[] child = new JWSockIPC[1];
		Thread t = new Thread() {
			public void run() {
				try {
					child[0] = JWSockIPC.connectChild("ipctest-drop");
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		};
		t.start();
		// Retries until the child listens on servport, then closes at once to imitate the
		// connection the parent drops.
		while (true) { // the parent closes the connection it does not choose ...
			try {
				new Socket("127.0.0.1", servport).close();
				break;
			} catch (IOException x) {
				Thread.sleep(20);
			}
		}
		Thread.sleep(500);
		Socket chosen = parent.accept(); // ... and confirms the other
		// Writing 1 confirms this connection, after which connectChild is expected to return.
		chosen.getOutputStream().write(1);
		t.join(10000);
		chosen.getOutputStream().write(7);
		// Reading 7 on the child's raw socket shows it kept the accepted connection, not the
		// closed one.
		assertEquals(7, child[0].getRawUnencryptedSocket().getInputStream().read());
		chosen.close();
		parent.close();
	}
}
