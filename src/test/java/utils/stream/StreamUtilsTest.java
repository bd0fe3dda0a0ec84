/*
 * Checks that StreamUtils.readNString reads back a string written by writeString and throws
 * IOException when the string goes beyond the given limit.
 */
package utils.stream;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StreamUtilsTest {
	@Test
	public void readNStringRefusesALongerString() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.writeString(out, "héllo");
		// A limit of 6 reads "héllo" back, but 5 is refused, even though the text has five
		// characters.
		assertEquals("héllo", StreamUtils.readNString(new ByteArrayInputStream(out.toByteArray()), 6));
		try {
			StreamUtils.readNString(new ByteArrayInputStream(out.toByteArray()), 5);
			fail();
		} catch (IOException x) {
		}
	}
}
