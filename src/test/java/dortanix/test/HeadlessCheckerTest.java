/*
 * Runs HeadlessChecker as a thread with System.out sent to a buffer and restored in finally, then
 * checks that the thread finishes within ten seconds, prints its initial value and announces the
 * screen server before the thread dump.
 */
package dortanix.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HeadlessCheckerTest {
	@Test
	public void printsInitialValueAndDumpsThreads() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		HeadlessChecker hc = new HeadlessChecker();
		try {
			hc.start();
			hc.join(10000);
		} finally {
			System.setOut(old);
		}
		String s = bout.toString();
		assertFalse(hc.isAlive());
		assertTrue(s, s.contains("[HeadlessChecker] Initial value is "));
		assertTrue(s, s.indexOf("[HeadlessChecker] Screen server initialised!") < s.indexOf("[AllThreadsTrace] Total Threads: x"));
	}
}
