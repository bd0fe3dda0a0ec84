package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies a process's output and errors to the given streams, one thread each. The three-argument
 * form returns only once both have ended, so callers that read their stream right after
 * p.waitFor() see all of it. With waitForEnd false it returns at once (e.g. for a command that
 * leaves a child holding the output open), and closeAll ends the copying.
 */
public class ProcessPrinter {
	private Process p;
	private Thread outCopier, errCopier;

	public ProcessPrinter(Process p, OutputStream out, PrintStream err) {
		this(p, out, err, true);
	}

	public ProcessPrinter(Process p, OutputStream out, PrintStream err, boolean waitForEnd) {
		this.p = p;
		outCopier = copy(p.getInputStream(), out);
		errCopier = copy(p.getErrorStream(), err);
		if (waitForEnd) join(0);
	}

	private static Thread copy(final InputStream in, final OutputStream out) {
		Thread t = new Thread("ProcessPrinter") {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException x) {
					// the stream was closed by closeAll
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void join(long ms) {
		try {
			outCopier.join(ms);
			errCopier.join(ms);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}

	/** Lets the copying finish what the process wrote (up to a second), then closes the process's streams. */
	public void closeAll() {
		join(1000);
		try {
			p.getOutputStream().close();
			p.getInputStream().close();
			p.getErrorStream().close();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
}
