/*
 * Checks CharStack parsing: popping characters, skipping whitespace, reading numbers, switching to
 * read from the other end, marks, and popUntil searches.
 */
package utils.string;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharStackTest {

	// WindowsStats reads a Win32_Process line: the command line before the trailing ProcessId
	@Test
	public void readsBackwardsFromTheEndAndBack() {
		CharStack cs = new CharStack("\"C:\\a b\\x.exe\" -p 80   1234  \r");
		// The mark is at the start; after popping everything, switching direction reads back from
		// the end, skipping the "\r" and spaces to reach 1234.
		cs.mark();
		while (!cs.isEmpty())
			cs.pop();
		cs.switchDirection();
		cs.popWhitespace();
		assertTrue(cs.isNextNumber());
		assertEquals(1234, cs.popNumber(), 0);
		// Switching back, the text since the mark stops before the number, and popInteger reads
		// 1234 once more.
		cs.switchDirection();
		assertEquals("\"C:\\a b\\x.exe\" -p 80", cs.getStringSinceMark().trim());
		assertEquals(1234, cs.popInteger());
	}

	// LinuxStats' uptime and iwconfig, MacOSStats' vm_stat
	@Test
	public void popUntilGivesTextBeforeDelimiterOrPopsToTheEnd() {
		CharStack cs = new CharStack(" 18:11:06 up 5 days,  6:31, Pages free:  42. level=-16 dBm");
		cs.popUntil("up");
		assertEquals(" 5 days", cs.popUntil(",", true));
		cs.popUntil("Pages free:".toCharArray(), false);
		cs.popWhitespace();
		assertEquals(42, cs.popInteger());
		cs.popUntil("level=", false);
		assertEquals(-16, cs.popNumber(), 0);
		// A delimiter that is not found pops to the end and leaves the stack empty.
		cs.popUntil("Bit Rate=", false);
		assertTrue(cs.isEmpty());
	}
}
