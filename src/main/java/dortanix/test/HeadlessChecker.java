/*
 * Runs as a thread that polls every 10 ms, reading GraphicsEnvironment's private static localEnv
 * field by reflection; once that field is non-null, it logs this, calls StackDumper's condensed
 * dump of the thread stacks and ends.
 */
package dortanix.test;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import utils.progtools.StackDumper;

public class HeadlessChecker extends Thread {

	public HeadlessChecker() {
	}
	
	@Override
	public void run() {
		System.out.println("[HeadlessChecker] Initial value is " + isInitialised());
		
		while (true) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			
			try {
				if (isInitialised()) {
					System.out.println("[HeadlessChecker] Screen server initialised!");
					StackDumper.dumpCondensedCompleteThreadStacks();
					break;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	private static boolean isInitialised() {
		try {
			// The local graphics environment is set once the screen server is up
			Class c = GraphicsEnvironment.class;
			Field field = c.getDeclaredField("localEnv");
			field.setAccessible(true);
			Object o = field.get(null);
			if (o != null) {
				return true;
			}
			
			return false;
		} catch (Throwable t) {
			t.printStackTrace();
			// Any reflection failure counts as initialised, so the polling loop in run stops
			// rather than repeating a failing lookup forever.
			return true;
		}
	}
}
