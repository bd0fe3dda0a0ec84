/*
 * Checks that StackDumper writes every thread's stack to a file, merging threads that share a
 * stack into one group with a count and listing larger groups first. Six threads blocked on one
 * latch must make a single group of six.
 */
package utils.progtools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StackDumperTest {
	@Test
	public void writesCondensedDumpCommonestFirst() throws Exception {
		final CountDownLatch stop = new CountDownLatch(1);
		Thread[] ts = new Thread[6];
		for (int i = 0; i < ts.length; i++) {
			// Every thread waits in the same await call, so all six share one stack.
			ts[i] = new Thread("same-" + i) {
				public void run() {
					try {
						stop.await();
					} catch (InterruptedException x) {
					}
				}
			};
			ts[i].start();
		}
		File f = File.createTempFile("dump", ".txt");
		try {
			// Waits until each thread is parked, since a thread still starting would show another
			// stack and split the group.
			for (Thread t : ts)
				while (t.getState() != Thread.State.WAITING)
					Thread.sleep(5);
			StackDumper.dumpCondensedCompleteThreadStacks(f);
			String s = new String(Files.readAllBytes(f.toPath()));
			assertTrue(s.startsWith("[AllThreadsTrace] Full Thread Trace Printout"));
			Matcher m = Pattern.compile("\\] (\\d+)x threads with trace:").matcher(s);
			// Group counts must never rise from one match to the next.
			int prev = Integer.MAX_VALUE;
			while (m.find()) {
				int n = Integer.parseInt(m.group(1));
				assertTrue(s, n <= prev);
				prev = n;
			}
			assertTrue(s, s.matches("(?s).*6x threads with trace:\n[^\\[]*same-\\d \\(WAITING\\).*"));
		} finally {
			// Releasing the latch in finally lets the six threads end even when an assertion
			// fails.
			stop.countDown();
			f.delete();
		}
	}
}
