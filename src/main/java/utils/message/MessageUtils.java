package utils.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;

/**
 * Writes a Message as: part count (int), then per part a tag byte (0 null, 1 String as int
 * length + UTF-8 bytes, 2 nested Message written the same way). Nothing is buffered or flushed.
 */
public class MessageUtils {
	private static final int NULL = 0, STRING = 1, MESSAGE = 2;

	public static void writeMessage(OutputStream out, Message m) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(m.parts.size());
		for (Object o : m.parts) {
			if (o == null) {
				dout.writeByte(NULL);
			} else if (o instanceof String) {
				dout.writeByte(STRING);
				StreamUtils.writeString(out, (String) o);
			} else {
				dout.writeByte(MESSAGE);
				writeMessage(out, (Message) o);
			}
		}
	}

	public static Message readMessage(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		Message m = new Message();
		int n = din.readInt();
		for (int i = 0; i < n; i++) {
			int tag = din.readByte();
			if (tag == NULL) {
				m.parts.add(null);
			} else if (tag == STRING) {
				m.append(StreamUtils.readString(in));
			} else if (tag == MESSAGE) {
				m.append(readMessage(in));
			} else {
				throw new IOException("Bad message part tag " + tag);
			}
		}
		return m;
	}
}
