/*
 * Checks that CheapTimingPrintStream prefixes each printed line with a time stamp and a "(+ n)"
 * step, taking the stamp from a provider once one is set.
 */
package utils.progtools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CheapTimingPrintStreamTest {
	@Test
	public void stampsLinesWithProviderWhenSet() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		CheapTimingPrintStream ps = new CheapTimingPrintStream(bout);
		ps.println("one");
		ps.setProvider(new CheapTimingProvider() {
			public long getCheapTime() {
				return 42;
			}
		});
		ps.println((Object) "two");
		String[] lines = bout.toString().split("\n");
		// Without a provider the stamp must be eight digits starting with 8; with one it is the
		// provider's 42.
		assertTrue(lines[0], lines[0].matches("8\\d{7} \\(\\+ *\\d+\\) one"));
		assertTrue(lines[1], lines[1].matches("42 \\(\\+ *\\d+\\) two"));
	}
}
