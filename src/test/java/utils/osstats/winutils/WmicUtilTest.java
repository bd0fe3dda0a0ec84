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
		u.bout.write(output.getBytes(), 0, output.length());
		return u.getResultsArray();
	}

	@Test
	public void splitsEchoedCommands() {
		String[] r = results(P + P + "/interactive:off get A\r\nA\r\n1\r\n\r\n" + P + "/interactive:off get B\r\nB\r\n2\r\n\r\n" + P + "quit");
		assertEquals("A\r\n1", r[0]);
		assertTrue(r[1].startsWith("B\r\n2\r\n"));
	}

	@Test
	public void splitsAtPromptsWithoutEchoes() {
		String[] r = results(P + P + "A\r\n1\r\n\r\n" + P + "B\r\n2\r\n\r\n" + P);
		assertEquals("A\r\n1", r[0]);
		assertTrue(r[1].startsWith("B\r\n2\r\n"));
	}
}
