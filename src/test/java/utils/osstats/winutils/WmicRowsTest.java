/*
 * Checks that WmicRows cuts fixed-width wmic text into columns at the header's column starts,
 * taking header names as columns and drops lines shorter than the header.
 */
package utils.osstats.winutils;

import static org.junit.Assert.*;

import org.junit.Test;

public class WmicRowsTest {

	private static String row(String a, String b, String c) {
		return String.format("%-9s%-11s%-9s\r\r\n", a, b, c);
	}

	@Test
	public void cutsRowsAtTheHeaderColumnsAndDropsAShortLine() {
		// The "short" line is dropped, leaving two data rows, and the idle row's blank State field
		// comes back as an empty string.
		WmicRows rows = new WmicRows(row("Name", "ProcessId", "State") + row("svchost", "1052", "Running")
				+ "short\r\r\n" + row("idle", "0", "") + "\r\r\n");
		assertArrayEquals(new String[] { "Name", "ProcessId", "State" }, rows.getColumns());
		assertEquals(2, rows.getData().length);
		assertArrayEquals(new String[] { "svchost", "1052", "Running" }, rows.getData()[0]);
		assertEquals("", rows.toHashMap().get(1).get("State"));
	}
}
