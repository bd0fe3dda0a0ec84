/*
 * Writes messages to a byte array with MessageUtils and reads them back. The checks cover a
 * MessageMap holding a null value, and nested messages that contain a null string, a null message
 * and a non-ASCII string.
 */
package utils.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MessageMapTest {
	static Message trip(Message m) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		MessageUtils.writeMessage(bout, m);
		return MessageUtils.readMessage(new ByteArrayInputStream(bout.toByteArray()));
	}

	@Test
	public void mapWithNullValueSurvivesTheStream() throws Exception {
		Message v = new Message();
		v.append("x");
		MessageMap map = new MessageMap();
		map.put("a", v);
		map.put("b", null);
		MessageMap back = MessageMap.fromMessage(trip(map.toMessage()));
		assertNull(back.get("b"));
		assertEquals("x", back.get("a").getNextString());
		// The value held only x, so nothing is left once x has been read.
		assertFalse(back.get("a").hasNext());
	}

	@Test
	public void nestedMessagesAndNullsRoundTrip() throws Exception {
		Message inner = new Message();
		inner.append((String) null);
		inner.append("\u00e9 b");
		Message mid = new Message();
		mid.append(inner);
		Message m = new Message();
		m.append("top");
		m.append(mid);
		m.append((Message) null);
		Message r = trip(m);
		assertEquals("[\"top\", [[null, \"\u00e9 b\"]], null]", r.toString());
		assertEquals("top", r.getNextString());
		Message in = r.getNextMessage().getNextMessage();
		assertNull(in.getNextString());
		assertEquals("\u00e9 b", in.getNextString());
		assertNull(r.getNextMessage());
		assertFalse(r.hasNext());
	}
}
