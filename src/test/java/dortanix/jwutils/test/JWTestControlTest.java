/*
 * Starts one JWTestControl listener for the whole class on a free TCP port and a free UDP port,
 * with multicast bound to the lo interface. The tests share in-process App objects with it, and
 * calls are routed to them by app name. Each App records the call name together with two strings
 * read from a Message holding a string and a nested message. The tests check delivery to one, N or
 * all apps of a name, and the available and connected counts after an app unshares itself or its
 * JVM is killed. They also check timeouts when nothing is shared or no controller answers
 * discovery, and that the report server accepts connections on a non-loopback address.
 */
package dortanix.jwutils.test;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.message.Message;

public class JWTestControlTest
{
	static int port, mcport;

	static class App implements JWTestable
	{
		String name;
		boolean unshare;
		volatile boolean failed;
		/**
		 * Synchronized because calls are added off the test thread while the test thread polls the
		 * list.
		 */
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		App(String name, boolean unshare)
		{
			this.name = name;
			this.unshare = unshare;
		}

		public String getTestableAppName()
		{
			return name;
		}

		public void call(String str, Message m) throws IOException
		{
			// Reads in the order msg() builds: hi, then deep from the nested message, giving
			// entries such as a:hi/deep.
			calls.add(str+":"+m.getNextString()+"/"+m.getNextMessage().getNextString());
			// An App made with unshare true withdraws itself right after handling its first call.
			if(unshare) JWTestControl.unshareJWT();
		}

		public void testControlConnectionFailed()
		{
			failed = true;
		}
	}

	// A dropped app: a child JVM that shares itself and is then killed
	public static void main(String[] a) throws Exception
	{
		JWTestControl.shareJWT(new App(a[1], false), "127.0.0.1", Integer.parseInt(a[0]));
		// Sleeps so the shared app stays connected until the test kills this JVM.
		Thread.sleep(60000);
	}

	@BeforeClass
	public static void listen() throws IOException
	{
		System.setProperty("jwtest.mcif", "lo");
		// Both sockets are closed before listening starts, so the ports are only likely to be
		// free, not held.
		try(ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0))
		{
			port = s.getLocalPort();
			mcport = d.getLocalPort();
		}
		JWTestControl.setDelay(10);
		JWTestControl.listenForShared(port, mcport);
	}

	static Message msg()
	{
		Message inner = new Message();
		inner.append("deep");
		Message m = new Message();
		m.append("hi");
		m.append(inner);
		return m;
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException
	{
		for(int i=0;i<100 && !c.getAsBoolean();i++) Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void callsReachTheRightApps() throws Exception
	{
		App x1 = new App("X", false), x2 = new App("X", false), y = new App("Y", false);
		for(App a : Arrays.asList(x1, x2, y)) JWTestControl.shareJWT(a, "127.0.0.1", port);
		waitFor(() -> JWTestControl.getAvailable("X") == 2 && JWTestControl.getAvailable("Y") == 1);
		assertEquals(2, JWTestControl.getConnected("X"));

		JWTestControl.callOne("X", "a", msg());
		// The expected lists show callOne delivering to x1 alone, while callN with 2 reaches both
		// X apps.
		JWTestControl.callN(2, "X", "b", msg());
		JWTestControl.callAll("Y", "c", msg());
		waitFor(() -> x1.calls.size() == 2 && x2.calls.size() == 1 && y.calls.size() == 1);
		assertEquals(Arrays.asList("a:hi/deep", "b:hi/deep"), x1.calls);
		assertEquals(Arrays.asList("b:hi/deep"), x2.calls);
		assertEquals(Arrays.asList("c:hi/deep"), y.calls);
	}

	@Test
	public void unshareAndDropLeaveTheCounts() throws Exception
	{
		App u = new App("U", true);
		JWTestControl.shareJWT(u, "127.0.0.1", port);
		Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"),
			JWTestControlTest.class.getName(), ""+port, "D").inheritIO().start();
		try
		{
			waitFor(() -> JWTestControl.getAvailable("U") == 1 && JWTestControl.getAvailable("D") == 1);
			JWTestControl.callOne("U", "bye", msg());
			// Killing the child without warning is the drop case; both names must then reach zero
			// connected and zero available.
			p.destroyForcibly();
			waitFor(() -> JWTestControl.getConnected("U") == 0 && JWTestControl.getConnected("D") == 0);
			assertEquals(0, JWTestControl.getAvailable("U") + JWTestControl.getAvailable("D"));
			assertEquals(Arrays.asList("bye:hi/deep"), u.calls);
			Thread.sleep(500);
			// The half-second wait gives a late failure report time to arrive before the check.
			assertFalse(u.failed); // it unshared itself: no connection failure
		}
		finally
		{
			p.destroyForcibly();
		}
	}

	@Test(expected = IOException.class)
	public void popSharedTimesOut() throws IOException
	{
		JWTestControl.popShared("nobody", 200);
	}

	@Test
	public void callAllOnUnknownNameCallsNone() throws IOException
	{
		JWTestControl.callAll("nobody", "x");
	}

	@Test
	public void discoveryByMulticastOnLo() throws Exception
	{
		App m = new App("M", false);
		assertEquals("127.0.0.1", JWTestControl.shareJWT(m, mcport));
		waitFor(() -> JWTestControl.getAvailable("M") == 1);
		JWTestControl.callOne("M", "found", msg());
		waitFor(() -> m.calls.size() == 1);
		assertEquals("found:hi/deep", m.calls.get(0));
	}

	// No controller announces on this port: discovery gives up after its minute
	@Test(timeout = 75000, expected = IOException.class)
	public void discoveryWithNoControllerTimesOut() throws IOException
	{
		int free;
		try(DatagramSocket d = new DatagramSocket(0))
		{
			free = d.getLocalPort();
		}
		JWTestControl.shareJWT(new App("N", false), free);
	}

	@Test
	public void reportServerAcceptsAppsOnOtherHosts() throws Exception
	{
		InetAddress own = null;
		for(NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for(InetAddress a : Collections.list(i.getInetAddresses()))
				if(!a.isLoopbackAddress() && !a.isLinkLocalAddress()) own = a;
		// Skips rather than fails when the machine has only loopback or link-local addresses.
		Assume.assumeNotNull(own);
		new Socket(own, JWTesting.getReportServerPort()).close();
	}
}
