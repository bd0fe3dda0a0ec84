package utils.osstats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WindowsStatsTest {

	// wmic cannot start here: update's own commands fail, and the once-run results are made up
	@Test
	public void totalMemoryFromWmicText() {
		WindowsStats.once_rets = new String[] { "TotalVisibleMemorySize  \r\r\n16646020                \r\r\n\r\r\nwmic:root\\cli>",
				"", "", "", "", "" };
		try {
			WindowsStats s = new WindowsStats();
			s.update();
			assertEquals(16646020 / 1024D, s.phys_mem, 0);
		} finally {
			WindowsStats.once_rets = null;
		}
	}
}
