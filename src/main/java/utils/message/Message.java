package utils.message;

import java.util.ArrayList;

/**
 * An ordered list of parts, each a String, a nested Message or null, read back in order with
 * getNextString / getNextMessage. MessageUtils writes and reads it on a stream.
 */
public class Message {
	ArrayList<Object> parts = new ArrayList<Object>();
	private int next = 0;

	public void append(String s) {
		parts.add(s);
	}

	public void append(Message m) {
		parts.add(m);
	}

	public boolean hasNext() {
		return next < parts.size();
	}

	public String getNextString() {
		return (String) parts.get(next++);
	}

	/** @return the next part, null where a null was appended */
	public Message getNextMessage() {
		return (Message) parts.get(next++);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) sb.append(", ");
			Object o = parts.get(i);
			if (o instanceof String) sb.append('"').append(o).append('"');
			else sb.append(o);
		}
		return sb.append(']').toString();
	}
}
