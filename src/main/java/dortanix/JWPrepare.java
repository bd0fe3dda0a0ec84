/*
 * Prepares a launched child process before it runs. The code connects to the parent over socket
 * IPC, exits if the expected app name or version does not match, and on Windows may watch the
 * console session. It then runs an optional preload class, blocks for length-prefixed launch
 * properties and extra arguments on channel 0, and sends back an acknowledgement.
 * waitForInstructions drives this sequence, and ipcClosed exits the process unless the shared
 * volatile ready flag is already set, which happens only once the properties have been received.
 */
package dortanix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;
import utils.string.StringUtil;

public class JWPrepare implements JWSockIPCListener {

	public JWPrepare() {
	}

	/**
	 * Volatile so that ipcClosed sees the value set by waitForInstructions whichever thread calls
	 * it.
	 */
	volatile boolean ready = false;

	/**
	 * Polls the console session id every two seconds and exits the process as soon as it differs
	 * from the id seen at thread start, for example 1 at start and 3 later.
	 */
	class SessionIDChecker extends Thread {
		private volatile boolean die = false;

		/** This will cause the thread to wind down */
		public void die() {
			die = true;
		}

		public void run() {
			// The baseline is captured once, so any later change ends the process, even a change
			// back to this id.
			int consoleSessionID = JWNativeAPI.getInstance().getTsConsoleSessionId();
			while (!die) {
				int newID = JWNativeAPI.getInstance().getTsConsoleSessionId();
				if (newID != consoleSessionID) {
					System.out.println("[JWPrepare] [ConsoleChecker] The console ID has changed (" + newID + " != " + consoleSessionID + "). Quitting.");
					System.exit(0);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException x) {
				}
			}

		}

	}

	public Object[] waitForInstructions() {
		try {
			JWSockIPC ipc = JWSockIPC.connectChild("JWVappPreparation");
			ipc.setupMultipleChannels();
			// Registers this object as the listener, so ipcClosed runs when the connection to the
			// parent is reported closed.
			ipc.setupPingsAndReportClosure(this, (short) 99, 10000);

			String reqVapp = JWLaunchProperties.getProperty("launch_expect_appname");
			// An empty property skips the check; a non-empty value that does not match closes the
			// IPC and exits with status 0.
			if (reqVapp.length() > 0) {
				System.out.println("[JWPrepare] Required virtual app is " + reqVapp);
				if (!reqVapp.equals(JWSystem.getMyAppName())) {
					System.out.println("[JWPrepare] Actual virtual app is " + JWSystem.getMyAppName() + ", exiting...");
					ipc.close();
					System.exit(0);
				}
			}

			String reqVersion = JWLaunchProperties.getProperty("launch_expect_appversion");
			if (reqVersion.length() > 0) {
				System.out.println("[JWPrepare] Required app version is " + reqVersion);
				if (!reqVersion.equals(JWSystem.getAppBundleVersion())) {
					System.out.println("[JWPrepare] Actual version is " + JWSystem.getAppBundleVersion() + ", exiting...");
					ipc.close();
					System.exit(0);
				}
			}
			SessionIDChecker consoleChecker = null;
			if (OS.isWindows()) {
				// on windows, we need to watch out for changes to the sessionID when connecting to the console
				boolean launchInSession = StringUtil.stringIsTrue(JWLaunchProperties.getProperty("launch_in_session"));
				if (launchInSession) {
					// A launch counts as a console connection when launch_in_specific_session is
					// false, and only then is the session id watched.
					boolean isConsoleConnection = StringUtil.stringIsFalse(JWLaunchProperties.getProperty("launch_in_specific_session"));
					if (isConsoleConnection) {
						consoleChecker = new SessionIDChecker();
						consoleChecker.start();
					}
				}
			}

			long T = System.currentTimeMillis();
			try {
				// Instantiate the optional preload class.
				Class.forName("com.jw.Preload").newInstance();
			} catch (Throwable t) {
				System.out.println("[JWPrepare] Preload class com.jw.Preload not found " + t);
				t.printStackTrace();
				// Keep going.
			}
			T = System.currentTimeMillis() - T;
			System.out.println("[JWPrepare] Preload took " + T + "ms, waiting for instructions on " + ipc);

			// Now wait for instructions.
			// Let's get the stream prepared.
			DataInputStream din = new DataInputStream(ipc.getInChannel((short) 0));
			// First get the properties.
			int len = din.readInt();
			// The readInt length prefix sizes the buffer, and the loop fills it because a single
			// read can return fewer bytes than asked.
			byte[] buf = new byte[len];
			// Try to read it all:
			int tot = 0;
			while (tot < len) {
				int N = din.read(buf, tot, len - tot);
				if (N > 0) {
					tot += N;
				} else if (N == -1) {
					// At this point ready is still false, so ipcClosed ends the process at end of
					// stream.
					ipcClosed();
				}
			}

			// Now read the extra arguments (optional)
			String[] args = new String[din.readInt()];
			// The count is sent as an int, followed by that many readUTF strings; a count of zero
			// gives an empty array.
			for (int i = 0; i < args.length; i++) {
				args[i] = din.readUTF();
			}

			// Stop the console checker.
			if (consoleChecker != null) {
				// Once the instructions have arrived, a session change no longer exits the
				// process; the thread stops after its current sleep.
				consoleChecker.die = true;
			}

			Properties props = new Properties();
			// Parsing starts only after every byte has been read, and Properties.load on a stream
			// decodes it as ISO 8859-1.
			props.load(new ByteArrayInputStream(buf));

			System.out.println("[JWPrepare] Received launch properties, ready to launch now");
			// From here on, a closed IPC connection no longer exits the process.
			this.ready = true;

			// Also respond with the success notice:
			DataOutputStream out = new DataOutputStream(ipc.getOutChannel((short) 0));
			// A fixed int is written on channel 0 as the success notice.
			out.writeInt(123456);
			out.flush();
			System.out.println("[JWPrepare] Sent notification of IPC launch success");

			// OK, we're done, return the props and args.
			Object[] ret = new Object[2];
			// Callers get the Properties at index 0 and the String[] of arguments at index 1.
			ret[0] = props;
			ret[1] = args;
			return ret;
		} catch (IOException x) {
			x.printStackTrace();
			// Any IOException, including a failed connect or a short read of the header ints,
			// prints its trace and exits with status 0.
			System.exit(0);
			return null;
		}

	}

	public void ipcClosed() {
		// Closure before the launch properties arrive ends the process, while closure after that
		// is ignored.
		if (!ready) {
			// Closed before the launch instructions were received.
			System.out.println("[JWPrepare] Quitting");
			System.exit(0);
		}
		// If we're ready, do nothing
	}

}
