package dortanix.jwutils.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Counter;
import utils.stream.StreamUtils;

/** 

Used internally by {@link JWTesting}, this class provides an interface and implementation
to allow DortaNix'ed applications to be cross tested at runtime. DortaNix'ed
applications may register, and can be queried for as well, and can be automatically registered
on the network so long as standalone instances on the same network share a multicast subnet.

**/
public class JWTestControl
{
	private static int CALL = 1;
	private static int UNSHARE = 2;

	// Time in ms between calls for subsequent calls to same application

	private static int DELAY = 500;					

	/** Returns delay in ms for subsequent calls to same application. 
	 * A return of 500 ms would mean that calling 2 of the same application one after the other
	 * would pause in between each call by 500 ms.
	 *
	 * @return time delay in ms
 		*/

	public static int getDelay()
	{
		return DELAY;
	}

	/** Set the delay in ms for subsequent calls to same application. 
	 * Passing in 500 ms would mean that calling 2 of the same application one after the other
	 * would pause in between each call by 500 ms.
	 *
	 * @param ms time delay in ms
 		*/

	public static void setDelay(int ms)
	{
		DELAY = ms;
	}

	// Socket we listen for new JWT's on

	static ServerSocket ssock;
	public static int MC_PORT = 6077;

	// All registered shared JWTs

	static Object LOCK = new Object();
	static ArrayList<JWTestable> all = new ArrayList<JWTestable>();
	static HashMap<String, ArrayList<JWTestable>> named = new HashMap<String, ArrayList<JWTestable>>();
	static Counter namedPtrs = new Counter();
	static Counter ipcs = new Counter();

	/** 
	 *  Start listening for JWT's to share themselves with listener started here.
	 * 
	 * @param port port to listen to
	 * @param mcport port to multicast announcements on
	 * 
	 * @throws IOException if port is in use
		*/

	public static void listenForShared(int port, int mcport) throws IOException
	{
		if(ssock == null) ssock = new ServerSocket(port);
		(new PullThread()).start();
		(new MCastThread(port, mcport)).start();
	} // end listenForShared( )

	/** 
	 *  Keeps broadcasting on the subnet where this test control (TCP controller) is running.
	 * 
		*/
	static class MCastThread extends Thread
	{
		int port, mcport;
		public MCastThread(int port, int mcport)
		{
			this.port = port;
			this.mcport = mcport;
		}
		public void run()
		{
			MulticastSocket socket = null;
			try
			{
				InetAddress group = InetAddress.getByName("225.0.215.0");
				socket = new MulticastSocket(mcport);
				try
				{
					socket.setNetworkInterface(NetworkInterface.getByName(System.getProperty("jwtest.mcif", "en0")));
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
				socket.joinGroup(group);
				String msg = port+"JWTestControl"+mcport; // Essentially, our port
				byte [] bytes = msg.getBytes("ASCII");

				DatagramPacket dp = new DatagramPacket(bytes, bytes.length, group, mcport);

				System.out.println("[JWTestControl] Broadcasting to "+group+" on port "+mcport);

				while (true)
				{
					try
					{
						Thread.sleep(500);
					}
					catch(Exception x)
					{
					}
					socket.send(dp);
				}
			}
			catch(Throwable x)
			{
				System.out.println("[JWTestControl] Stopped broadcasting: "+x);
				x.printStackTrace();
				if(socket != null) socket.close();
			}
		}
	}

	/** 
	 *  Used to pull JWT's out of the socket being listened to and share them using PullThread threads.
	 *
		*/

	static class PullThread extends Thread
	{
		public void run()
		{
			while(true) try
			{
				getNextShared();
			}
			catch(Exception x)
			{		
				x.printStackTrace();
			}
		}
	}

	/** 
	 *  Removes a shared application from tracking once it sends its unshare command.
	 *
		*/
	static class UnshareThread extends Thread
	{
		JWTest jwt;
		public UnshareThread(JWTest jwt)
		{
			this.jwt = jwt;
		}
		public void run()
		{
			try
			{
				StreamUtils.readInt(jwt.in);
				clear(jwt);
			}
			catch(IOException x)
			{
				x.printStackTrace();
			}
		}
	}

	/** 
	 *  Waits for a new JWT to show up and adds it to "all".
	 *
	 * @throws IOException socket problems
		*/

	private static JWTestable getNextShared() throws IOException
	{
		// Append to all and the named arraylist

		JWSockIPC ipc = JWSockIPC.createNewIPC(ssock.accept());

		System.out.println("[JWTesting] Incoming JWT");

		String name;
		try
		{
			ipc.setupMultipleChannels();

			System.out.println("[JWTesting] Setup multiple channels");

			// Report port

			OutputStream out = ipc.getOutChannel((short) 0);
			StreamUtils.writeInt(out, JWTesting.getReportServerPort());
			out.flush();

			System.out.println("[JWTesting] Wrote report server port");

			// Read the application name

			InputStream in = ipc.getInChannel((short) 0);
			name = StreamUtils.readNString(in, 1000000 /* large */);
		}
		catch(IOException x)
		{
			ipc.close();
			throw x;
		}

		JWTest jwt = new JWTest(name, ipc);

		// Count connected instances

		synchronized(LOCK)
		{
			System.out.println("[JWTestControl] Adding connected app "+name);
			ipcs.add(name, 1);
		}

		// Track by name

		synchronized(LOCK)
		{
			all.add(jwt);
			ArrayList<JWTestable> jwts = named.get(jwt.getTestableAppName());
			if(jwts == null)
			{
				jwts = new ArrayList<JWTestable>();
				named.put(jwt.getTestableAppName(), jwts);
			}
			jwts.add(jwt);
		}

		ipc.setupPingsAndReportClosure(jwt, (short) -1, 5000);

		return jwt;
	}

	/** Returns the number of available instances of the specified application.
	 *
	@param 	name	name of the application to check for
	@return the number of instances found.
	*/

	public static int getAvailable(String name)
	{
		synchronized(LOCK)
		{
			ArrayList<JWTestable> jwts = named.get(name);
			if(jwts == null) return 0;
			return jwts.size();
		}
	}

	/** 
	 *  Get currently connected shared applications with same app name
	 *
	 * @param name name of application
	 *
	 * @return int with num connected applications
		*/

	public static int getConnected(String name)
	{
		synchronized(LOCK)
		{
			return ipcs.getInt(name, 0);
		}
	}

	// Removes from tracking

	private static void clear(JWTestable test) throws IOException
	{
		JWTest jwt = (JWTest) test;
		synchronized(LOCK)
		{
			all.remove(jwt);
			ArrayList<JWTestable> jwts = named.get(jwt.getTestableAppName());
			if(jwts != null) jwts.remove(jwt);
		}
	}

	/** 
	 *  Asks one JWT of the specified type to perform the specified action.
	 *  
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the application to perform
	 * @param m the data for the action
	 *
	 * @throws IOException
		*/

	public static void callOne(String name, String str, Message m)
	throws IOException
	{
		callN(1, name, str, m);
	}

	/** 
	 *  Asks one JWT of the specified type to perform the specified action.
	 *  
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the application to perform
	 *
	 * @throws IOException
		*/

	public static void callOne(String name, String str)
	throws IOException
	{
		callOne(name, str, null);
	}

	/** 
	 *  Asks n JWT's of the specified type to perform the specified action.
	 *  
	 * @param N the number of applications we want to ask for an action to be performed
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the applications to perform
	 * @param m the data for the action
	 *
	 * @throws IOException
		*/

	public static void callN(int N, String name, String str, Message m)
	throws IOException
	{
		for(int i=0;i<N;i++)
		{
			try
			{
				JWTestable jwt;
				synchronized(LOCK)
				{
					ArrayList<JWTestable> jwts = named.get(name);
					int currentPtr = namedPtrs.getInt(name, 0);
					namedPtrs.add(name, 1);
					jwt = jwts.get(currentPtr % jwts.size());
				}
				jwt.call(str, m);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}

			// Pause between calls

			try
			{
				Thread.sleep(DELAY);
			}
			catch(Exception x)
			{
			}
		}
	}

	/** 
	 *  Asks n JWT's of the specified type to perform the specified action.
	 *  
	 * @param N the number of applications we want to ask for an action to be performed
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the applications to perform
	 *
	 * @throws IOException
		*/

	public static void callN(int N, String name, String str)
	throws IOException
	{
		callN(N, name, str, null);
	}

	/** 
	 *  Asks all JWT's of the specified type to perform the specified action.
	 *  
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the applications to perform
	 * @param m the data for the action
	 *
	 * @throws IOException
		*/

	public static void callAll(String name, String str, Message m)
	throws IOException
	{
		ArrayList<JWTestable> jwts = new ArrayList<JWTestable>();
		synchronized(LOCK)
		{
			if(named.get(name) != null) jwts.addAll(named.get(name));
		}

		for(int i=0;i<jwts.size();i++)
		{
			jwts.get(i).call(str, m);
			try
			{
				Thread.sleep(DELAY);
			}
			catch(Exception x)
			{
			}
		}
	}

	/** 
	 *  Asks all JWT's of the specified type to perform the specified action.
	 *  
	 * @param name the name of the application we want to ask for an action to be performed
	 * @param str the name of the action we want the applications to perform
	 *
	 * @throws IOException
		*/

	public static void callAll(String name, String str)
	throws IOException
	{
		callAll(name, str, null);
	}

	/** 
	 *  Get i'th of specified type.
	 * 
	 * @param name name of the shared application
	 * @param i which one to get / which instance of this application, starting with 0 index value for the first instance.
	 *
	 * @return specified "i'th" instance of the indicated application
	 *
	 * @throws IOException
		*/
	public static JWTestable getShared(String name, int i) throws IOException
	{
		synchronized(LOCK)
		{
			ArrayList<JWTestable> jwts = named.get(name);
			return jwts.get(i);
		}
	}

	/** 
	 *  Get FIRST of specified type, removing it from tracking in the process
	 *  
	 * @param name name of the shared application
	 * @param max amount of time in ms to patiently wait for it to show up 
	 *
	 * @throws IOException if none showed up in time
		*/
	public static JWTestable popShared(String name, int max) throws IOException
	{
		// Start now

		long expiry = System.currentTimeMillis() + max;
		while(System.currentTimeMillis() < expiry)
		{
			synchronized(LOCK)
			{
				ArrayList<JWTestable> jwts = named.get(name);
				if(jwts != null && jwts.size() > 0) return jwts.remove(0);
			}
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception x)
			{
			}
		}
		throw new IOException("Timed out waiting for JWTestable app "+name);
	}

	private static boolean amDeferred = false;

	public static boolean amDeferred()
	{
		return amDeferred;
	}

	/** 
	 *  Allows one DortaNix'ed application to connect to share itself to a specified remote test "controller"
	 *  at the provided host & port number.
	 * 
	 * @param test the DortaNix'ed application
	 * @param host hostname of the test controller
	 * @param port port number of the controller
	 * 
	 * @throws IOException Something blew up
		*/
	public static void shareJWT(JWTestable test, String host, int port)
	throws IOException
	{
		amDeferred = true;

		System.out.println("[JWTesting] Attempting to create new IPC to "+host+":"+port);

		JWSockIPC ipc = JWSockIPC.createNewIPC(new Socket(host, port));

		System.out.println("[JWTesting] IPC Created");

		int testReportPort;
		try
		{
			ipc.setupMultipleChannels();

			System.out.println("[JWTesting] Multiple channels created");

			// Get test report port

			testReportPort = StreamUtils.readInt(ipc.getInChannel((short) 0));
		}
		catch(IOException x)
		{
			ipc.close();
			throw x;
		}

		System.out.println("[JWTesting] Setting test report server address");

		JWTesting.setSock(host, testReportPort);

		System.out.println("[JWTesting] Sharing JWT");

		JWTestableProxy proxy = new JWTestableProxy(test, ipc);
		proxy.start();
	}

	/** 
	 *  Allows one DortaNix'ed application to connect to share itself to a remote test "controller"
	 *  whose host & port number are discovered from its multicast announcements.
	 * 
	 * @param test the DortaNix'ed application
	 * @param mcport port number for the controller to multicast on. Any would
	 *        work, but there is a default in JWTestControl.MC_PORT
	 *
	 * @return host controller is on
	 *
	 * @throws IOException Something blew up
		*/
	public static String shareJWT(JWTestable test, int mcport)
	throws IOException
	{
		MulticastSocket socket = new MulticastSocket(mcport);
		InetAddress group = InetAddress.getByName("225.0.215.0");
		try
		{
			socket.setNetworkInterface(NetworkInterface.getByName(System.getProperty("jwtest.mcif", "en0")));
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		String host;
		int port;
		try
		{
			socket.joinGroup(group);

			byte [] buf = new byte[2048];
			Arrays.fill(buf, (byte) 0);

			DatagramPacket dp = new DatagramPacket(buf, 0, buf.length);

			long T = System.currentTimeMillis() + 60 * 1000;
			while(true)
			{
				if(System.currentTimeMillis() >= T) throw new IOException("No JWTestControl found on this network");

				System.out.println("Listening for TestControl on "+group+" port "+mcport);
				socket.setSoTimeout((int) Math.max(1, T - System.currentTimeMillis()));
				try
				{
					socket.receive(dp);
				}
				catch(SocketTimeoutException x)
				{
					continue;
				}

				String mine = "JWTestControl"+mcport;
				String str = new String(buf, 0, buf.length, "ASCII");
				int index = str.indexOf(mine);
				port = -1;
				if(index != -1) port = Integer.parseInt(str.substring(0, index));
				System.out.println("[JWTesting] Received incoming "+str+" vs "+mine);

				if(index != -1)
				{
					// This is it!

					System.out.println("[JWTesting] Received notification from test control (port "+mcport+"): "+str);
					host = dp.getAddress().getHostAddress();

					break;
				}
			}
		}
		finally
		{
			socket.close();
		}

		System.out.println("[JWTesting] JWTestControl host is "+host);
		System.out.println("[JWTesting] JWTestControl port is "+port);

		JWTestControl.shareJWT(test, host, port);

		System.out.println("[JWTesting] Shared JWT with "+host);

		return host;
	}

	public static void unshareJWT() throws IOException
	{
		JWTestableProxy proxy = (JWTestableProxy) Thread.currentThread();
		StreamUtils.writeInt(proxy.out, UNSHARE);
		proxy.out.flush();
		try
		{
			Thread.sleep(2 * 1000);
		}
		catch(Exception x)
		{
		}
		proxy.unshared = true;
		proxy.ipc.close();
	}

	// Proxies actions...

	private static class JWTestableProxy extends Thread
	implements JWSockIPCListener
	{
		JWTestable test;
		JWSockIPC ipc;
		InputStream in;
		OutputStream out;
		volatile boolean unshared;

		public JWTestableProxy(JWTestable test, JWSockIPC ipc)
		throws IOException
		{
			this.test = test;
			this.ipc = ipc;
			in = ipc.getInChannel((short) 0);
			out = ipc.getOutChannel((short) 0);
		}

		public void run()
		{
			try
			{
				StreamUtils.writeString(out, test.getTestableAppName());
				out.flush();

				ipc.setupPingsAndReportClosure(this, (short) -1, 5000);

				JWTesting.reportStandaloneSuccess("JWT Connected - "+test.getTestableAppName());

				while(!unshared)
				{
					// Now wait around for calls

					int cmd = StreamUtils.readInt(in);
					if(cmd == CALL)
					{
						String str = StreamUtils.readString(in);
						Message m = MessageUtils.readMessage(in);
						System.out.println("[JWTestable] Asked to "+str+" "+m);

						test.call(str, m);
					}
				}
			}
			catch(Exception x)
			{
				JWTesting.reportAttempt(test.getTestableAppName()+" Failed", ""+x, 1);
				x.printStackTrace();
				test.testControlConnectionFailed();
			}
		}

		public void ipcClosed()
		{
			if(!unshared) test.testControlConnectionFailed();
		}
	}

	static class JWTest
	implements JWTestable, JWSockIPCListener
	{
		String name;
		JWSockIPC ipc;
		InputStream in;
		OutputStream out;

		public JWTest(String name, JWSockIPC ipc) throws IOException
		{
			this.name = name;
			this.ipc = ipc;
			in = ipc.getInChannel((short) 0);
			out = ipc.getOutChannel((short) 0);
			(new UnshareThread(this)).start();
		}

		public String getTestableAppName()
		{
			return name;
		}

		public void call(String str, Message m)
		throws IOException
		{
			System.out.println("[JWTestControl] Calling "+str);

			if(m == null) m = new Message();

			StreamUtils.writeInt(out, CALL);
			StreamUtils.writeString(out, str);
			MessageUtils.writeMessage(out, m);
			out.flush();
		}

		public void testControlConnectionFailed()
		{
			System.out.println("[JWTestControl] Connection to "+name+" has FAILED!");
		}

		public void ipcClosed()
		{
			synchronized(LOCK)
			{
				// Remove from tracking

				System.out.println("[JWTestControl] Removing connected app "+name);
				ipcs.add(name, -1);

				ArrayList<JWTestable> jwts = named.get(getTestableAppName());
				jwts.remove(this);
			}
		}
	}

	public static void main(String [] args) 
	throws Exception
	{
		listenForShared(1090, MC_PORT);

		for(int i=0;i<2;i++)
		{
			shareJWT(new ExampleJWT("A"), "localhost", 1090);
		}

		for(int i=0;i<5;i++)
		{
			shareJWT(new ExampleJWT("B"), "localhost", 1090);
		}

		Thread.sleep(100);

		while(getConnected("A") > 0)
		{
			callN(2, "A", "meh", new Message());
			Thread.sleep(500);
		}

		while(getConnected("B") > 0)
		{
			callAll("B", "muh", new Message());
			Thread.sleep(500);
		}
	}

	private static class ExampleJWT
	implements JWTestable
	{
		String name;

		public ExampleJWT(String s)
		{
			name = s;
		}

		public String getTestableAppName()
		{
			return name;
		}

		public void call(String str, Message m)
		throws IOException
		{
			System.out.println(name+"-"+hashCode()+": "+str+", "+m);	
			JWTestControl.unshareJWT();
		}

		public void testControlConnectionFailed()
		{
			System.out.println("Test connection FAILED!");
		}
	}
}
