package utils.osstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WindowsStatsTest {

	private static String wmic(String header, String value) {
		return String.format("%-24s\r\r\n%-24s\r\r\n\r\r\nwmic:root\\cli", header, value);
	}

	// wmic cannot start here: update's own commands fail, and the once-run results are made up
	@Test
	public void onceRunResultsFromWmicText() {
		WindowsStats.once_rets = new String[] { "TotalVisibleMemorySize  \r\r\n16646020                \r\r\n\r\r\nwmic:root\\cli>",
				wmic("SerialNumber", "PF0XYZ12"), wmic("Version", "ThinkPad X1 Carbon 5th"), wmic("Vendor", "LENOVO"),
				wmic("Name", "20HRCTO1WW"), "" };
		try {
			WindowsStats s = new WindowsStats();
			s.update();
			assertEquals(16646020 / 1024D, s.phys_mem, 0);
			assertEquals("PF0XYZ12", s.getSerialNumber());
			assertEquals("LENOVO", s.getMachineManufacturer());
			assertEquals("20HRCTO1WW", s.getMachineModel());
			assertEquals("ThinkPad X1 Carbon 5th", s.getMachineVersion());
		} finally {
			WindowsStats.once_rets = null;
		}
	}

	// every attempt of the once-run commands gives no results here
	@Test
	public void updateWithoutOnceRunResults() {
		WindowsStats s = new WindowsStats();
		s.update();
		assertNull(s.getMachineModel());
	}
}
