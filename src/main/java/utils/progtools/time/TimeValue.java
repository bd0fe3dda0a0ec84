package utils.progtools.time;

/** Timing of one named section: the last and total milliseconds, the calls, and its stopwatch. */
public class TimeValue {
	public long lastTime;
	public long totalTime;
	public int calls;
	public Stopwatch time = new Stopwatch();

	public static class Stopwatch {
		private long mark = System.nanoTime();

		public void reset() {
			mark = System.nanoTime();
		}

		/** @return ms since the last reset or lap, and starts the next lap */
		public long lap() {
			long now = System.nanoTime();
			long ms = (now - mark) / 1000000L;
			mark = now;
			return ms;
		}
	}
}
