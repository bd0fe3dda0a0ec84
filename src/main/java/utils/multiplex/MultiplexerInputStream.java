package utils.multiplex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Reads the frames written by a MultiplexerOutputStream on its own thread and queues each frame's
 * bytes for its channel, so that each channel can be read by a different thread. Bytes for a channel
 * that nobody reads yet wait for its reader. When the stream ends, every channel ends after its queued bytes.
 */
public class MultiplexerInputStream {
	private final InputStream in;
	private final HashMap<Short, ChannelIn> channels = new HashMap<Short, ChannelIn>();
	private volatile boolean ended = false;

	public MultiplexerInputStream(InputStream in) {
		this.in = in;
		Thread t = new Thread("MultiplexerInputStream") {
			public void run() {
				demultiplex();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public InputStream getBufInputStream(short id, String name) {
		ChannelIn c = channel(id);
		c.name = name;
		return c;
	}

	public void closeAll() {
		endAll();
		try {
			in.close();
		} catch (IOException x) {
		}
	}

	private ChannelIn channel(short id) {
		synchronized (channels) {
			ChannelIn c = channels.get(Short.valueOf(id));
			if (c == null) {
				c = new ChannelIn(id);
				channels.put(Short.valueOf(id), c);
			}
			return c;
		}
	}

	private void demultiplex() {
		DataInputStream din = new DataInputStream(in);
		try {
			while (!ended) {
				short id = din.readShort();
				byte[] data = new byte[din.readInt()];
				din.readFully(data);
				channel(id).add(data);
			}
		} catch (IOException x) {
		}
		endAll();
	}

	private void endAll() {
		ended = true;
		ArrayList<ChannelIn> all;
		synchronized (channels) {
			all = new ArrayList<ChannelIn>(channels.values());
		}
		for (ChannelIn c : all) {
			synchronized (c) {
				c.notifyAll();
			}
		}
	}

	private class ChannelIn extends InputStream {
		String name;
		private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
		private int pos = 0;

		ChannelIn(short id) {
			this.name = "channel-" + id;
		}

		synchronized void add(byte[] data) {
			chunks.add(data);
			notifyAll();
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
		}

		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (chunks.isEmpty() && !ended) {
				try {
					wait();
				} catch (InterruptedException x) {
					throw new IOException("Interrupted while reading " + name);
				}
			}
			if (chunks.isEmpty()) return -1;
			byte[] first = chunks.getFirst();
			int n = Math.min(len, first.length - pos);
			System.arraycopy(first, pos, b, off, n);
			pos += n;
			if (pos == first.length) {
				chunks.removeFirst();
				pos = 0;
			}
			return n;
		}
	}
}
