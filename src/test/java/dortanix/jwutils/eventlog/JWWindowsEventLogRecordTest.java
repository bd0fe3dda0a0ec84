/*
 * Builds a warning event record by hand and checks its text form, then changes fields to check the
 * message line, an empty domain and an unknown event type.
 */
package dortanix.jwutils.eventlog;

import static org.junit.Assert.*;

import org.junit.Test;

public class JWWindowsEventLogRecordTest {
	@Test
	public void formatsEventAndSplitsEventId() {
		JWWindowsEventLogRecord r = new JWWindowsEventLogRecord();
		r.recordNumber = 7;
		r.userName = "bob";
		r.domainName = "CORP";
		r.computerName = "PC1";
		r.source = "App";
		r.eventType = JWWindowsEventLogRecord.EVENTLOG_WARNING_TYPE;
		// Severity 3 shifted to bit 30, the customer bit at 29, facility 0x123 at bit 16 and code
		// 42 in the low bits; the expected text shows them split out, with the facility printed as
		// 291.
		r.eventID = (3L << 30) | (1L << 29) | (0x123L << 16) | 42;
		r.strings = new String[] { "first", "second" };
		assertEquals("Windows Event #7 User:CORP\\bob Generated:0 Written:0\n"
				+ "\t Computer: PC1\tSource: App\n"
				+ "\t EventID:" + r.eventID + " (EventType:Warning, EventCategory:0)\n"
				+ "\t EventIDCode:42 EventIDFacility:291 CustomerBit:1 Severity:3\n"
				+ "\t0) first\n\t1) second\n", r.toString());
		assertEquals("\t0) first\n\t1) second\n", r.getMessage());
		r.message = "text";
		// An empty domain gives a bare user name, and type 99, which has no name, prints as its
		// number.
		r.domainName = "";
		r.eventType = 99;
		assertTrue(r.toString().endsWith("\tMessage: text"));
		assertEquals("bob", r.getQualifiedUsername());
		assertEquals("99", r.getEventTypeName());
	}
}
