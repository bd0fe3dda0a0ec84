/*
 * Checks TimeSet, which totals named start/stop timings, and TimeHierarchy, which nests a timing
 * started inside another.
 */
package utils.progtools.time;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TimingTest {
	@Test
	public void timeSetTotalsCallsAndAverage() throws Exception {
		TimeSet set = new TimeSet();
		for (int i = 0; i < 2; i++) {
			set.start("nap");
			Thread.sleep(50);
			set.stop("nap");
		}
		set.start("open");
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// dumpMetrics prints to System.out, so the output is caught in a buffer and the old stream
		// is put back in finally.
		System.setOut(new PrintStream(bout, true));
		try {
			set.dumpMetrics();
		} finally {
			System.setOut(old);
		}
		String[] l = bout.toString().split("\n");
		// The nap row holds name, total ms, calls and average: two 50 ms sleeps give a total of at
		// least 100, and the average is the total halved by integer division.
		String[] nap = l[1].trim().split(" +");
		assertEquals("nap", nap[0]);
		assertTrue(l[1], Long.parseLong(nap[1]) >= 100 && Long.parseLong(nap[1]) < 1000);
		assertEquals("2", nap[2]);
		assertEquals(Long.parseLong(nap[1]) / 2, Long.parseLong(nap[3]));
		// A name that was started but never stopped gets this message instead of numbers.
		assertEquals("open -> Started but never stopped", l[2].trim());
	}

	@Test
	public void hierarchyNestsAndGivesShareOfParent() throws Exception {
		TimeHierarchy h = new TimeHierarchy();
		h.start("outer");
		h.start("inner");
		Thread.sleep(60);
		h.stop("inner");
		h.stop("outer");
		String[] l = h.dumpStats().split("\n");
		assertTrue(l[1], l[1].startsWith(" |-> outer "));
		// The inner row follows the outer row; its field 1 is the name, field 2 is at least the 60
		// ms slept, and field 6 is expected to be "1".
		String[] in = l[2].trim().split(" +");
		assertEquals("inner", in[1]);
		assertTrue(l[2], Long.parseLong(in[2]) >= 60);
		assertEquals("1", in[6]);
	}
}
