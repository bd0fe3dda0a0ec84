/*
 * Connects a parent process to a child it launches over a loopback TCP socket, then splits that
 * socket into numbered byte channels. The parent calls setupForIPC before launching, which
 * reserves ports, stores the host, ports, an ident and optionally a wrapped AES key in the launch
 * properties, and parks its ServerSockets in a static map under the ident. The child calls
 * connectChild and the parent calls connectParent. Each side both accepts and connects at once,
 * and the parent confirms the winning socket with one byte. After that, setupMultipleChannels
 * wraps the socket streams, encrypting them when a key was published, and
 * getInChannel/getOutChannel hand out one cached stream per short id.
 */
package dortanix.jwutils;

import bcutil.BCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import dortanix.updater.JWLaunchProperties;

import utils.encryption.aes.Rijndael;
import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import utils.stream.StreamCloseDetector;
import utils.stream.StreamCloseListener;
import utils.string.Base64;

public class JWSockIPC {
	private static final boolean DEBUG_STDOUT = false;
	private Socket ipcSock;
	/**
	 * Both stay null until setupMultipleChannels runs, so getInChannel, getOutChannel and
	 * setupPingsAndReportClosure need that call first.
	 */
	private MultiplexerInputStream xin;
	private MultiplexerOutputStream xout;
	/**
	 * Holds the Base64 of the wrapped key; null or blank means getAesKey returns null and the
	 * streams stay unencrypted.
	 */
	private String aesString;
	
	private JWSockIPC(Socket sock, String aesString) {
		this.ipcSock = sock;
		this.aesString = aesString;
	}
	
	/*
	 * For use in situations where you have a Socket that you want to manage IPC
	 * over, but where the other side of the socket does not have a JWSockIPC
	 * class instance (maybe it's not a java program, or not a DortaNix java
	 * program)
	 */
	public static JWSockIPC createNewIPC(Socket sock) {
		return new JWSockIPC(sock, ""); //no aes encryption
	}
	
	public String toString() {
		return "JWIPC-"+ipcSock;
	}
	
	/**
	 * Bytes written here bypass both the multiplexer framing and any encryption.
	 */
	public Socket getRawUnencryptedSocket() {
		return ipcSock;
	}
	
	/**
	 * The xin null check makes a repeat call keep the existing streams. Both ends must end up with
	 * the same key, because the cipher sits between the socket buffers and the multiplexer.
	 */
	public void setupMultipleChannels() throws IOException {
		if (xin == null) {
			byte[] aesKey = getAesKey(aesString);
			if (aesKey == null) {
				xin = new MultiplexerInputStream(new BufferedInputStream(ipcSock.getInputStream()));
				xout = new MultiplexerOutputStream(new BufferedOutputStream(ipcSock.getOutputStream()));
			} else {
				xin = new MultiplexerInputStream(new BufferedInputStream(
						new RijndaelDecryptionStream(new BufferedInputStream(ipcSock.getInputStream()), aesKey)));

				xout = new MultiplexerOutputStream(new BufferedOutputStream(
						new RijndaelEncryptionStream(new BufferedOutputStream(ipcSock.getOutputStream()), aesKey)));
			}
		}
	}
	
	/**
	 * One lock guards both maps, so concurrent requests for the same id get the same stream
	 * instance.
	 */
	Object map_LOCK = new Object();
	HashMap outmap = new HashMap();
	HashMap inmap = new HashMap();
	
	private static final String PROP_HOST = "jwsockipc.hostname";
	private static final String PROP_SERV_PORT = "jwsockipc.serverport";
	private static final String PROP_CLI_PORT = "jwsockipc.clientport";
	private static final String PROP_ENCRYPTED = "jwsockipc.aesenc";
	private static final String PROP_IDENT = "jwsockipc.ident";
	
	/**
	 * The first request for an id creates the stream from the multiplexer, and later requests
	 * return that cached stream.
	 */
	public InputStream getInChannel(short id) {
		InputStream in;
		synchronized (map_LOCK) {
			in = (InputStream)inmap.get(new Short(id));
			if (in == null) {
				in = xin.getBufInputStream(id, "JWSockIPC-channel-"+id);
				inmap.put(new Short(id), in);
			}
		}
		return in;
	}

	public OutputStream getOutChannel(short id) {		
		OutputStream out;
		synchronized (map_LOCK) {
			out = (OutputStream)outmap.get(new Short(id));
			if (out == null) {
				out = xout.getBufOutputStream(id);
				outmap.put(new Short(id), out);
			}
		}
		return out;
	}
	
	/**
	 * Each step swallows its own exception, so a failure in one layer still lets the later layers
	 * and the socket close.
	 */
	public void close() {		
		try { if (xin != null) xin.closeAll(); } catch (Exception x) {}
		try { if (xout != null) xout.closeAll(new IOException("JWSockIPC closed")); } catch (Exception x) {}
		try { ipcSock.close(); } catch (Exception x) {}
	}

	
	
	//////////////////////////////////
	//////////////////////////////////
	
	private static Object LOCK = new Object();
	/**
	 * Entries are added by setupForIPC and removed by connectParent or cancelIPC, so each ident
	 * can be consumed once.
	 */
	private static HashMap map = new HashMap(); //ipc ident -> ConnectSpec
	static SecureRandom sr;
	/**
	 * listening is where the parent accepts; placeholder only holds a free port until the child
	 * can bind it.
	 */
	private static class ConnectSpec {
		ServerSocket listening;
		ServerSocket placeholder;
	}
	
	/**
	 * The prefix is appended to each key, so propsprefix "2" yields "jwsockipc.hostname2" and
	 * several links can share one Properties object.
	 */
	public static void setupForIPC(Properties launchProperties, boolean aesEncrypted) throws IOException {
		setupForIPC("", launchProperties, aesEncrypted);
	}
	
	public static void dumpIPCProperties(Properties props) {
		dumpIPCProperties(props, "");
	}
	
	/**
	 * Prints host, both ports and the encryption entry; the ident is not printed.
	 */
	public static void dumpIPCProperties(Properties props, String propsprefix) {
		System.out.println("[JWSockIPC] Property dump:");
		System.out.println("[JWSockIPC] Host: "+props.getProperty(PROP_HOST+propsprefix));
		System.out.println("[JWSockIPC] Server Port: "+props.getProperty(PROP_SERV_PORT+propsprefix));
		System.out.println("[JWSockIPC] Client Port: "+props.getProperty(PROP_CLI_PORT+propsprefix));
		System.out.println("[JWSockIPC] Encrypted: "+props.getProperty(PROP_ENCRYPTED+propsprefix));
	}
	
	public static void setupForIPC(String propsprefix, Properties launchProperties, boolean aesEncrypted) throws IOException {
		ConnectSpec spec = new ConnectSpec();
		String localhost;
		try {
			// getByName(null) resolves to a loopback address; on failure the name "localhost" is
			// used instead.
			localhost = InetAddress.getByName(null).getHostAddress();
		} catch (Exception x) {
			localhost = "localhost";
		}
		
		System.out.println("[JWSockIPC] Binding to loopback IP: "+localhost);
		// Port 0 lets the OS pick a free port, and the backlog of 1 fits the single expected
		// connection.
		spec.listening = new ServerSocket(0, 1, InetAddress.getByName(localhost));
		spec.placeholder = new ServerSocket(0, 1, InetAddress.getByName(localhost));
		launchProperties.put(PROP_HOST+propsprefix, localhost);
		
		//the naming is from the other process's perspective:
		//the placeholder only reserves a port which the other process later binds as its "server port"
		//(keyed as PROP_SERV_PORT); it is closed before this method returns.
		//the listening socket is where this side accepts, and the other process connects to it as
		//its "client port" (keyed as PROP_CLI_PORT).
		launchProperties.put(PROP_SERV_PORT+propsprefix, ""+spec.placeholder.getLocalPort());
		launchProperties.put(PROP_CLI_PORT+propsprefix, ""+spec.listening.getLocalPort());
		// The ident is the key under which the ServerSockets are stored in the static map, so
		// connectParent can find them from the same properties.
		String ident = ""+BCUtil.getNextAbsID();
		launchProperties.put(PROP_IDENT+propsprefix, ident);
		System.out.println("[JWSockIPC] IPC Ident: "+ident);
		
		if (sr == null) sr = new SecureRandom();
		// A fresh 16-byte key is always generated and wrapped with Rijndael CTR before Base64, and
		// getAesKey reverses this. It is only published when aesEncrypted is true; otherwise both
		// sides read a null property and run unencrypted.
		byte[] aesKey = new byte[16];
		sr.nextBytes(aesKey);
		Rijndael rd = new Rijndael();
		rd.init("<KEY_WRAP_SECRET>");
		aesKey = rd.encryptCTR(aesKey, 0, aesKey.length);
		if (aesEncrypted) {
			launchProperties.put(PROP_ENCRYPTED+propsprefix, ""+Base64.byteArrayToBase64(aesKey));
		}
		
		// The placeholder must be released here so the child can bind its port as its own server
		// socket.
		while (!spec.placeholder.isClosed())
			spec.placeholder.close();
		synchronized (LOCK) {
			map.put(ident, spec);
		}
	}
	
	/**
	 * Reverses setupForIPC's wrapping: Base64 decode, then CTR decrypt with the same init string.
	 */
	private static byte[] getAesKey(String stored) throws IOException {
		if (stored == null) return null;
		if (stored.trim().length() == 0) return null;
		byte[] aesKey;
		aesKey = Base64.base64ToByteArray(stored);
		Rijndael rd = new Rijndael();
		rd.init("<KEY_WRAP_SECRET>");
		aesKey = rd.decryptCTR(aesKey, 0);
		return aesKey;
	}
	
	/**
	 * Closes the reserved sockets for a launch that will not connect; if the ident is unknown or
	 * already consumed, nothing happens.
	 */
	public static void cancelIPC(String propsprefix, Properties launchProperties) {
		String ipcIdent = launchProperties.getProperty(PROP_IDENT+propsprefix);
		ConnectSpec spec;
		synchronized (LOCK) {
			spec = (ConnectSpec)map.remove(ipcIdent);
		}
		if (spec != null) {
			try { spec.listening.close(); } catch (Throwable t) {}
			try { spec.placeholder.close(); } catch (Throwable t) {}
		}
	}
	
	/**
	 * Races an accept on ssock against a connect to clihost:cliport. With choose true (parent),
	 * each thread reports its socket at once; the first one found is confirmed by writing 1, and
	 * the other thread is killed. With choose false (child), each thread waits for that 1 before
	 * reporting. The connection the parent dropped reads -1 on the child, so it is discarded.
	 */
	private static Socket connectAgnostic(ServerSocket ssock, String clihost, int cliport, boolean choose) throws IOException {
		Object NOTIFY = new Object();
		// Holding NOTIFY before starting the threads means neither can reach notifyAll until wait
		// releases the monitor, so no notification is lost.
		synchronized (NOTIFY) {
			ServerConnect scon = new ServerConnect(!choose);
			scon.ssock = ssock;
			scon.notify = NOTIFY;
			scon.start();
			ClientConnect ccon = new ClientConnect(!choose);
			ccon.host = clihost;
			ccon.port = cliport;
			ccon.notify = NOTIFY;
			ccon.start();
			try {
				// After five minutes with neither sock set, control falls through to the
				// IOException.
				NOTIFY.wait(5*60*1000);
			} catch (InterruptedException x) {
				throw new IOException("Interrupted while waiting for connection");
			}
			// If both threads have connected, the outgoing connection (ccon) is preferred.
			if (choose) {
				if (ccon.sock != null) {
					ccon.sock.getOutputStream().write(1); //the other side waits for one byte to confirm this connection
					ccon.sock.getOutputStream().flush();
					// die on a thread whose sock is still null only sets cancelled, and that
					// thread then closes any socket it gets later.
					scon.die();
					return ccon.sock;
				} else if (scon.sock != null) {
					scon.sock.getOutputStream().write(1);
					scon.sock.getOutputStream().flush();
					ccon.die();
					return scon.sock;
				}
			} else { //without a choice, the connection confirmed by the other side is used
				if (ccon.sock != null) {
					scon.die();
					return ccon.sock;
				} else if (scon.sock != null) {
					ccon.die();
					return scon.sock;
				}
			}
			throw new IOException("Unable to connect to set up Sock IPC to process");
		}
	}
	
	public static JWSockIPC connectChild() throws IOException {
		return connectChild("");
	}
	
	public static JWSockIPC connectChild(String propsprefix) throws IOException {
		// Reads the process-wide launch properties rather than a Properties argument.
		String bindhost = JWLaunchProperties.getProperty(PROP_HOST+propsprefix);
		if (bindhost == null) {
			throw new IOException("This process is not set up for JWSockIPC");
		}
		
		// A missing port property makes parseInt throw NumberFormatException.
		int servport = Integer.parseInt(JWLaunchProperties.getProperty(PROP_SERV_PORT+propsprefix));
		int cliport = Integer.parseInt(JWLaunchProperties.getProperty(PROP_CLI_PORT+propsprefix));
		String aesString = JWLaunchProperties.getProperty(PROP_ENCRYPTED+propsprefix); //when this is not null/empty string, this is an AES encrypted base64 string representing the AES key for encryption
		
		Random r = new Random(System.currentTimeMillis());
		ServerSocket ssock = null;
		int attempts = 0;
		int TOTAL = 20;
		// Each retry sleeps 50 + nextInt(50), i.e. 50–99 ms, so 20 attempts sleep at most about 2
		// s. If all fail, ssock stays null, ServerConnect fails, and only the outgoing connect can
		// succeed.
		while (ssock == null && (attempts < TOTAL)) {
			attempts++;
			try {
				ssock = new ServerSocket(servport, 1, InetAddress.getByName(bindhost));
			} catch (Throwable t) {
				//the port may still be held by the parent's placeholder socket; retry after a short
				//randomized delay to lower the chance of colliding with another instance doing the same
				try {
					final int sleepIntRange = 50;
					final int sleepMin = 50;
					Thread.sleep(sleepMin + r.nextInt(sleepIntRange));
				} catch (InterruptedException x) {
					x.printStackTrace();
				}
			}
		}
		
		return new JWSockIPC(connectAgnostic(ssock, bindhost, cliport, false), aesString);
	}
	
	public static JWSockIPC connectParent(Properties launchProperties) throws IOException {
		return connectParent("", launchProperties);
	}
	
	/**
	 * Removing the spec makes a second call with the same properties throw.
	 */
	public static JWSockIPC connectParent(String propsprefix, Properties launchProperties) throws IOException {
		String ipcIdent = launchProperties.getProperty(PROP_IDENT+propsprefix);
		ConnectSpec spec = null;
		if (ipcIdent != null) {
			synchronized (LOCK) {
				spec = (ConnectSpec)map.remove(ipcIdent);
			}
		}
		if (spec != null) {
			String bindhost = launchProperties.getProperty(PROP_HOST+propsprefix);
			int servport = Integer.parseInt(launchProperties.getProperty(PROP_SERV_PORT+propsprefix));
			String aesString = launchProperties.getProperty(PROP_ENCRYPTED+propsprefix);
			// The parent connects to the child's reserved port and accepts on its own listening
			// socket, and it is the side that chooses.
			return new JWSockIPC(connectAgnostic(spec.listening, bindhost, servport, true), aesString);
			
		} else {
			throw new IOException("No JWSockIPC set up for this set of Launch Properties");
		}
	}
	
	/**
	 * Keeps trying for up to five minutes. Every exception, refused connections included, is
	 * swallowed and the connect is retried without delay.
	 */
	private static class ClientConnect extends Thread {
		Object notify;
		Socket sock;
		String host;
		int port;
		boolean cancelled = false;
		boolean listening;
		
		public ClientConnect(boolean listening) {
			this.listening = listening;
		}
		
		public void die() {
			cancelled = true;
			try {
				sock.close();
			} catch (Exception x) {
			}
		}
		
		public void run() {

			// This loop's deadline runs separately from connectAgnostic's five-minute wait.
			long t = System.currentTimeMillis()+5*60*1000;
			while (System.currentTimeMillis() < t) {
				try {
					Socket sock = new Socket(host, port);

					//wait for the other side to confirm this connection with a 1; it closes one that it does not use
					if (listening) {
						// Allows 10 s for the confirming byte; a timeout reaches the catch and the
						// loop reconnects. The original timeout is restored afterwards.
						int timeout = sock.getSoTimeout();
						sock.setSoTimeout(10000); //10s
						int res = sock.getInputStream().read();
						if (res != 1) {
							cancelled = true;
						}
						sock.setSoTimeout(timeout);
					}
					synchronized (notify) {
						// cancelled is checked under the same lock connectAgnostic holds while
						// choosing, so a thread killed during the choice cannot publish its
						// socket.
						if (cancelled) {
							try { sock.close(); } catch (Throwable t2) {}
							return;
						}

						//connected to ourselves (TCP simultaneous open)
						if (sock.getLocalPort() == sock.getPort()) {
							sock.close();
							Thread.sleep(100);
							throw new SimultaneousOpenConnectionException();
						}

						this.sock = sock;
						notify.notifyAll();
					}
					return;
				} catch (Exception x) {
				}
			}
		}
	}
	
	static class SimultaneousOpenConnectionException extends Exception {
		
	}
	
	private static class ServerConnect extends Thread {
		Object notify;
		Socket sock;
		ServerSocket ssock;
		boolean cancelled = false;
		boolean listening;
		
		public ServerConnect(boolean listening) {
			this.listening = listening;
		}
		
		public void die() {
			cancelled = true;
			try {
				sock.close();
			} catch (Exception x) {
			}
		}
		
		public void run() {
			try {
				// accept gives up after five minutes, and the finally block closes ssock either
				// way.
				ssock.setSoTimeout(5*60*1000);
				Socket sock = ssock.accept();
				
				//wait for the other side to confirm this connection with a 1; it closes one that it does not use
				if (listening) {
					int timeout = sock.getSoTimeout();
					sock.setSoTimeout(10000); //10s
					// A connection the parent closed reads -1, which counts as not confirmed.
					int res = sock.getInputStream().read();
					if (res != 1) {
						cancelled = true;
					}
					sock.setSoTimeout(timeout);
				}
				
				synchronized (notify) {
					if (cancelled) {
						try { sock.close(); } catch (Throwable t) {}
						return;
					}
					this.sock = sock;
					notify.notifyAll();
				}
			} catch (Exception x) {
				x.printStackTrace();
				System.out.println("[ServerConnect] Exception: "+x.getMessage());
			} finally {
				//the server socket is bound for this one connection only
				try { ssock.close(); } catch (Exception x) {}
			}
		}
	}

	/**
	 * The detector runs on the given channel's input and output pair, and CloseNotifier forwards
	 * its closure report to the listener.
	 */
	public void setupPingsAndReportClosure(JWSockIPCListener listener, short channel, long timeoutMS) {
		new StreamCloseDetector(getInChannel(channel), getOutChannel(channel), new CloseNotifier(listener), timeoutMS);
	}
	
	private class CloseNotifier implements StreamCloseListener {
		JWSockIPCListener listener;
		
		public CloseNotifier(JWSockIPCListener listener) {
			this.listener = listener;
		}

		/**
		 * With a null listener, the closure is only printed.
		 */
		public void streamClosed(String reason) {
			System.out.println("[JWSockIPC] Stream closed: "+reason);
			if (listener != null) listener.ipcClosed();
		}
	}
}
