/*
 * Checks the complete, abbreviated and compressed forms EnElapsedTimeFormatter gives for a
 * millisecond count, with and without milliseconds.
 */
package utils.progtools;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnElapsedTimeFormatterTest {
	EnElapsedTimeFormatter f = new EnElapsedTimeFormatter();

	@Test
	public void formsOf123123123() {
		// 123123123 ms less one day (86400000) leaves 36723123 ms, which is 10 hours, 12 minutes,
		// 3 seconds and 123 ms.
		assertEquals("1 day 10 hrs 12 mins 3 secs 123 ms", f.getCompleteFormattedTime(123123123L));
		assertEquals("1 day 10 hrs 12 mins 3 secs", f.getCompleteFormattedTime(123123123L, false));
		assertEquals("1 day 10:12:03 ", f.getAbbreviatedFormattedTime(123123123L, false));
		assertEquals("M0-01 10:12:03", f.getCompressedFormattedTime(123123123L, false));
	}

	@Test
	public void compressedPadsEachField() {
		// Compressed times pad each field, so 5 ms is shown as ".005" and 65 ms as ".065".
		assertEquals("M0-00 00:00:00.005", f.getCompressedFormattedTime(5, true));
		assertEquals("M0-00 00:00:00.065", f.getCompressedFormattedTime(65, true));
		// 12 months + 11 days 9:08:07.123; the month count is not padded
		long t = 12 * 2678400000L + 11 * 86400000L + 9 * 3600000L + 8 * 60000L + 7123L;
		// Each month in t is 2678400000 ms, which is 31 days.
		assertEquals("M12-11 09:08:07.123", f.getCompressedFormattedTime(t, true));
	}
}
