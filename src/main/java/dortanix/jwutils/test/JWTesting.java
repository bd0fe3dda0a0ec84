package dortanix.jwutils.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test reports. The controller runs the report server, which prints the reports that the
 * shared applications send it; an application sends its reports to the server set with
 * {@link #setSock(String, int)}, or prints them itself when none is set.
 */
public class JWTesting
{
	static ServerSocket reportServer;

	static String host;
	static int port;
	static Socket sock;
	static DataOutputStream out;

	/** Port of this process's report server, started on first use. */
	public static synchronized int getReportServerPort() throws IOException
	{
		if(reportServer == null)
		{
			reportServer = new ServerSocket(0);
			Thread t = new Thread("JWTesting-reports")
			{
				public void run()
				{
					while(true) try
					{
						readReports(reportServer.accept());
					}
					catch(IOException x)
					{
						x.printStackTrace();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		return reportServer.getLocalPort();
	}

	private static void readReports(final Socket s)
	{
		Thread t = new Thread("JWTesting-report-reader")
		{
			public void run()
			{
				try(Socket c = s; DataInputStream in = new DataInputStream(s.getInputStream()))
				{
					while(true) System.out.println("[JWTesting] Report from "+s.getRemoteSocketAddress()+": "+in.readUTF());
				}
				catch(IOException x)
				{
					System.out.println("[JWTesting] Reports ended from "+s.getRemoteSocketAddress());
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Sets the report server that this application's reports go to. */
	public static synchronized void setSock(String host, int port)
	{
		closeSock();
		JWTesting.host = host;
		JWTesting.port = port;
	}

	private static void closeSock()
	{
		try
		{
			if(sock != null) sock.close();
		}
		catch(IOException x)
		{
		}
		sock = null;
		out = null;
	}

	public static void reportStandaloneSuccess(String what)
	{
		report("SUCCESS "+what);
	}

	public static void reportAttempt(String what, String detail, int code)
	{
		report("ATTEMPT "+what+": "+detail+" (code "+code+")");
	}

	private static synchronized void report(String s)
	{
		if(host != null) try
		{
			if(out == null)
			{
				sock = new Socket(host, port);
				out = new DataOutputStream(sock.getOutputStream());
			}
			out.writeUTF(s);
			out.flush();
			return;
		}
		catch(IOException x)
		{
			closeSock();
			System.out.println("[JWTesting] Could not send report to "+host+":"+port+": "+x);
		}
		System.out.println("[JWTesting] "+s);
	}
}
