package utils.multiplex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Carries several channels over one stream. Each channel's writer buffers what is written to it;
 * its flush sends the buffer as one frame (short channel id, int length, bytes) and flushes the stream.
 */
public class MultiplexerOutputStream {
	private static final int SEND_AT = 8192;
	private final OutputStream out;
	private volatile IOException closed;

	public MultiplexerOutputStream(OutputStream out) {
		this.out = out;
	}

	public OutputStream getBufOutputStream(short id) {
		return new ChannelOut(id);
	}

	/** Closes the stream; later writes on any channel throw the given exception. */
	public void closeAll(IOException reason) {
		closed = reason;
		synchronized (this) {
			try {
				out.close();
			} catch (IOException x) {
			}
		}
	}

	private synchronized void send(short id, byte[] data, int len, boolean flush) throws IOException {
		if (closed != null) throw closed;
		if (len > 0) {
			out.write(new byte[] { (byte) (id >> 8), (byte) id, (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len });
			out.write(data, 0, len);
		}
		if (flush) out.flush();
	}

	private class ChannelOut extends OutputStream {
		private final short id;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		ChannelOut(short id) {
			this.id = id;
		}

		public synchronized void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException {
			if (closed != null) throw closed;
			buf.write(b, off, len);
			if (buf.size() >= SEND_AT) sendBuffer(false);
		}

		public synchronized void flush() throws IOException {
			sendBuffer(true);
		}

		private void sendBuffer(boolean flush) throws IOException {
			byte[] data = buf.toByteArray();
			buf.reset();
			send(id, data, data.length, flush);
		}
	}
}
