/*
 * Keeps flat named timers that accumulate total time and call counts, and prints them as a table
 * in the order titles were first started. It also supplies the padding helpers that TimeHierarchy
 * uses.
 */
package utils.progtools.time;

import java.util.HashMap;
import java.util.LinkedList;

public class TimeSet {
	private HashMap<String, TimeValue> timers = new HashMap<String, TimeValue>();
	/**
	 * Records the order in which titles were first started for printing, since the HashMap keeps
	 * no order.
	 */
	private LinkedList<String> titles = new LinkedList<String>();

	public static void main(String[] args) {
		TimeSet set = new TimeSet();
		set.start("123");
		set.stop("123");
		
		set.start("123as asd as");
		set.stop("123as asd as");
		
		set.dumpMetrics();
	}
	
	/**
	 * Pads with spaces to at least n characters; longer strings are not truncated.
	 */
	public static String padRight(String s, int n) {
	     return String.format("%1$-" + n + "s", s);
	}
	public static String padLeft(String s, int n) {
	     return String.format("%1$" + n + "s", s);
	}
 
	public void start(String title) {
		TimeValue value = timers.get(title);
		if(value == null) {
			value = new TimeValue();
			timers.put(title, value);
			titles.add(title);
		}
		// Each start resets the clock, so overlapping starts of one title measure from the latest
		// one.
		value.time.reset();
	}
	public void stop(String title) {
		TimeValue value = timers.get(title);
		if(value == null) System.out.println("[TimeSet] Stopping "+title+" without starting it.");
		else {
			value.totalTime += value.time.lap();
			value.calls++;
		}
	}
	
	public void dumpMetrics() {
		int max = 0;
		for(String s : titles) max = Math.max(max, s.length());
		// Leaves two spaces of gap after the longest title; '123as asd as' (12 characters) gives a
		// 14-wide column.
		max+=2;
		
		System.out.print(padRight("Title", max));
		System.out.print(padLeft("Total Time", 20));
		System.out.print(padLeft("Calls", 20));
		System.out.print(padLeft("Average Per Call", 20));
		System.out.println();
		
		
		for(String title : titles) {
			TimeValue value = timers.get(title);
			if(value.calls == 0) {
				System.out.println(title+" -> Started but never stopped");
			} else {
				System.out.print(padRight(title, max));
				System.out.print(padLeft(value.totalTime+"", 20));
				System.out.print(padLeft(value.calls+"", 20));
				System.out.print(padLeft((value.totalTime/value.calls)+"", 20));
				System.out.println();
			}
		}
	}
}
