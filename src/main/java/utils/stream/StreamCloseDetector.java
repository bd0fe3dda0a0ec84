package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pings over a channel that the other side watches the same way: a byte is written and flushed
 * every quarter of the timeout, and every byte read counts as hearing the other side.
 * The listener is told once, when the other side has not been heard within the timeout,
 * when the stream ends or when a ping cannot be written.
 */
public class StreamCloseDetector {
	private final StreamCloseListener listener;
	private final long timeoutMS;
	private volatile long lastHeard = System.currentTimeMillis();
	private boolean reported = false;

	public StreamCloseDetector(final InputStream in, final OutputStream out, StreamCloseListener listener, long timeoutMS) {
		this.listener = listener;
		this.timeoutMS = timeoutMS;

		Thread reader = new Thread("StreamCloseDetector-reader") {
			public void run() {
				try {
					while (in.read() != -1) {
						lastHeard = System.currentTimeMillis();
					}
					report("stream ended");
				} catch (IOException x) {
					report("read failed: " + x);
				}
			}
		};
		Thread pinger = new Thread("StreamCloseDetector-pinger") {
			public void run() {
				while (!isReported()) {
					try {
						out.write(0);
						out.flush();
					} catch (IOException x) {
						report("ping failed: " + x);
						return;
					}
					try {
						Thread.sleep(Math.max(1, StreamCloseDetector.this.timeoutMS / 4));
					} catch (InterruptedException x) {
						return;
					}
					long silent = System.currentTimeMillis() - lastHeard;
					if (silent > StreamCloseDetector.this.timeoutMS) {
						report("nothing heard for " + silent + "ms");
					}
				}
			}
		};
		reader.setDaemon(true);
		pinger.setDaemon(true);
		reader.start();
		pinger.start();
	}

	private synchronized boolean isReported() {
		return reported;
	}

	private void report(String reason) {
		synchronized (this) {
			if (reported) return;
			reported = true;
		}
		listener.streamClosed(reason);
	}
}
