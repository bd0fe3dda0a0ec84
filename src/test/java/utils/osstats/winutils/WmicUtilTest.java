/*
 * Checks how WmicUtil splits one session's captured output into one result per queued command at
 * each "wmic:root\cli>" prompt. Two commands are queued first, then made-up text is written
 * straight into the output buffer before the results are read.
 */
package utils.osstats.winutils;

import static org.junit.Assert.*;

import org.junit.Test;

public class WmicUtilTest {

	private static final String P = "wmic:root\\cli>";

	// wmic cannot start here: the session's output buffer is filled with made-up text
	private static String[] results(String output) {
		WmicUtil u = new WmicUtil();
		u.sendCommand("get A", false);
		u.sendCommand("get B", false);
		// The byte count is output.length(), which equals the byte length here only because the
		// text is plain ASCII.
		u.bout.write(output.getBytes(), 0, output.length());
		return u.getResultsArray();
	}

	// wmic pads every table row to the header's width
	@Test
	public void earlierResultKeepsItsLastPaddedRow() {
		String table = String.format("%-9s%-9s\r\r\n%-9s%-9s\r\r\n%-9s%-9s\r\r\n\r\r\n", "Name", "State", "dhcp", "Running",
				"spooler", "Stopped");
		// Each result follows an "/interactive:off" echo, and the first result must still hold
		// both padded data rows, including the last one before the blank line.
		String[] r = results(P + P + "/interactive:off get A\r\n" + table + P + "/interactive:off get B\r\n" + table + P + "quit");
		String[][] rows = new WmicRows(r[0]).getData();
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] { "spooler", "Stopped" }, rows[1]);
		assertEquals(2, new WmicRows(r[1]).getData().length);
	}

	@Test
	public void splitsAtPromptsWithoutEchoes() {
		// With no echoes a result is the text after its prompt; r[0] loses its trailing line
		// breaks while the last result keeps them.
		String[] r = results(P + P + "A\r\n1\r\n\r\n" + P + "B\r\n2\r\n\r\n" + P);
		assertEquals("A\r\n1", r[0]);
		assertTrue(r[1].startsWith("B\r\n2\r\n"));
	}
}
