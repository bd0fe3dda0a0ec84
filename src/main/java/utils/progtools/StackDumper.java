package utils.progtools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StackDumper {
	/**
	 * @see #dumpCondensedCompleteThreadStacks(File)
	 */
	public static void dumpCondensedCompleteThreadStacks() {
		dumpCondensedCompleteThreadStacks(null);
	}
	/**
	 * This method creates a nicely formatted summary of all the current threads present on the
	 * Java VM, and optionally writes it to disk. It condenses threads based on their trace
	 * (ie, all with the same code, but not necessary the same variables, are reported together).
	 * This method is useful to see the thread structure of an application when deadlocks
	 * happen, and many similar threads are present and one needs to review the structure.
	 *  
	 * @param save file to write the summary to, or null to only print it
	 */
	public static void dumpCondensedCompleteThreadStacks(File save) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout);
			
			Method method = Thread.class.getMethod("getAllStackTraces");
			Map map = (Map) method.invoke(null);
			Object[] keys = map.keySet().toArray();
			pout.println("[AllThreadsTrace] Full Thread Trace Printout "+new Date());
			pout.println("[AllThreadsTrace] Total Threads: x"+keys.length);
			
			StringBuffer stacks;
			String tstak;
			StackTraceElement[] stack;
			Thread th;
			MapOfLists byTrace = new MapOfLists(true);
			Counter sorter = new Counter();
			for(int i=0; i<keys.length; i++) {
				th = (Thread) keys[i];
				stack = (StackTraceElement[]) map.get(th);
				th.getState();
				th.getName();
				
				stacks = new StringBuffer();
				for(int z=0; z<stack.length; z++) 
					stacks.append("	at "+stack[z]+"\n");
				
				tstak = stacks.toString();
				byTrace.add(tstak, th);
				sorter.add(tstak, 1);
			}
			
			keys = byTrace.keySet().toArray();
			sorter.sortByValue(false);
			ArrayList keylist = sorter.getSortedKeys();
			
			String key;
			List all;
			for(int i=0; i<keylist.size(); i++) {
				key = (String)keylist.get(i);
				all = byTrace.get(key);
				
				pout.println();
				pout.println("[AllThreadsTrace] "+all.size()+"x threads with trace:");
				pout.println(key);
				pout.println("   Thread Names:");
				
				for(int k=0; k<all.size(); k++) {
					th = (Thread) all.get(k);
					if(k==0) pout.print("   ");
					else {
						if(k%3==0) {
							pout.println();
							pout.print("   ");
						}
					}
					pout.print(th.getName()+" ("+th.getState()+"),");
				}
				pout.println();
			}
			pout.flush();
			
			String text = new String(bout.toByteArray());
			System.out.println(text);
			
			if(save!=null) {
				FileOutputStream fout = new FileOutputStream(save);
				fout.write(bout.toByteArray());
				fout.close();
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
