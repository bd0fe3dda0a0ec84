/*
 * A print stream that puts a timestamp and the milliseconds since the previous println in front of
 * each println line, e.g. "84567890 (+   42) text". The timestamp comes from the provider when one
 * is set and from getMillis otherwise, and previous is updated after every line. Only the two
 * println overloads add the prefix.
 */
package utils.progtools;

import java.io.OutputStream;
import java.io.PrintStream;

public class CheapTimingPrintStream extends PrintStream
{
	public static boolean usedForStdout = false;
	
	long previous;
	private CheapTimingProvider provider;
	
	public CheapTimingPrintStream(OutputStream out)
	{
		super(out);
		previous = getMillis();
	}

	public void setProvider(CheapTimingProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Returns a positive eight digit amount of milliseconds that wraps around every 10,000,000 ms.
	 */
	public long getMillis() {
		// e.g. 1234567890 % 10000000 = 4567890, plus 80000000 gives 84567890.
		return (System.currentTimeMillis() % 10000000l) + 80000000l;
	}
	
	public void println(Object o)
	{
		long now = getMillis();
		
		StringBuffer sb = new StringBuffer();
		
		if (provider!=null) {
			try {
				sb.append(provider.getCheapTime());
			}
			catch (Exception x) {
				// Cleared before printing, so if this stream is System.out the nested println
				// takes the branch without a provider; the failing line itself gets no timestamp.
				provider = null;
				System.out.println("[TimingPrintStream] Had to abort provider due to exception: "+x);
				x.printStackTrace();
			}
		}
		else
			sb.append(now);
		
		sb.append(" (+");
		
		long delta = now-previous;
		String s = ""+delta;
		// Pads the delta on the left to at least five characters; longer deltas are not cut.
		int spaces = 5 - s.length();
		for (int i=0; i<spaces; i++)
			sb.append(' ');
		
		sb.append(s);
		sb.append(") ");
		sb.append(o);
		super.println(sb.toString());
		
		previous = now;
	}
	
	public void println(String s)
	{
		println((Object)s);
	}
}
