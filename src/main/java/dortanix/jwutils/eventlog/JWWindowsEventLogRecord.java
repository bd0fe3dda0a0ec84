/*
 * Holds one Windows event log entry and renders it as text. The event ID is split into bit fields:
 * status, facility, customer bit and severity. The numeric event type maps to a name, and the
 * user, message and inserted strings are joined for display. The fields are package-private and
 * this class has no setters; toString calls every getter, so changing one changes its output.
 */
package dortanix.jwutils.eventlog;

public class JWWindowsEventLogRecord {
	public static final int EVENTLOG_ERROR_TYPE = 1;
	public static final int EVENTLOG_AUDIT_FAILURE = 16;
	public static final int EVENTLOG_AUDIT_SUCCESS = 8;
	public static final int EVENTLOG_INFORMATION_TYPE = 4;
	public static final int EVENTLOG_WARNING_TYPE = 2;

	public static final int CUSTOMER_BIT_SYSTEM = 0;
	public static final int CUSTOMER_BIT_CUSTOMER = 1;

	public static final int EVENT_ID_SEVERITY_SUCCESS = 0;
	public static final int EVENT_ID_SEVERITY_INFORMATION = 1;
	public static final int EVENT_ID_SEVERITY_WARNING = 2;
	public static final int EVENT_ID_SEVERITY_ERROR = 3;

	// Get event id components

	public int getEventIDStatusCode()
	{
		// Mask off the upper 16 bits

		return (int) (eventID & 0xFFFF);
	}

	/**
	 * Worked example for eventID 0xC0070005: status code 5, facility 7 (bits 16–27), customer bit
	 * 0 and severity 3. Because eventID is a long, the shifts never pull sign bits into these
	 * ranges.
	 */
	public int getEventIDFacilityCode()
	{
		// 12 bits starting at bit 16

		return (int) ((eventID >> 16) & 0xFFF);
	}

	// Set to 0 for Microsoft-defined events
	// Set to 1 for customer defined events

	public int getEventIDCustomerBitString()
	{
		return (int) ((eventID >> 29) & 0x1);
	}

	// 0 	STATUS_SEVERITY_SUCCESS 	
	// 1 	STATUS_SEVERITY_INFORMATIONAL 		-> EVENTLOG_INFORMATION_TYPE
	// 2 	STATUS_SEVERITY_WARNING 			-> EVENTLOG_WARNING_TYPE
	// 3 	STATUS_SEVERITY_ERROR 				-> EVENTLOG_ERROR_TYPE

	public int getEventIDSeverity()
	{
		return (int) ((eventID >> 30) & 0x3);
	}


	/**
	 * recordNumber and the two times are printed raw by toString, with no conversion to dates.
	 */
	long recordNumber;
	long timeGenerated;
	long timeWritten;
	long eventID;
	int eventType;
	int numStrings;
	int eventCategory;
	String [] strings;
	String message;
	String userName;
	String domainName;
	String computerName;
	String source;

	public String getEventTypeName()
	{
		switch(eventType)
		{
		case EVENTLOG_ERROR_TYPE:
			return "Error";			// EVENTLOG_ERROR_TYPE
		case EVENTLOG_WARNING_TYPE:
			return "Warning";		// EVENTLOG_WARNING_TYPE
		case EVENTLOG_INFORMATION_TYPE:
			return "Information";	// EVENTLOG_INFORMATION_TYPE
		case EVENTLOG_AUDIT_SUCCESS:
			return "Audit Success";	// EVENTLOG_AUDIT_SUCCESS
		case EVENTLOG_AUDIT_FAILURE:
			return "Audit Failure";	// EVENTLOG_AUDIT_FAILURE	
		default:
			// The constants are distinct powers of two, and each case matches one exactly. Any
			// other value, such as a combined 3, falls through and prints as its decimal number.
			return Integer.toString(eventType);
		}
	}

	public String getQualifiedUsername()
	{
		// A null or empty domain returns the bare userName, which may itself be null.
		if(domainName == null || domainName.length() == 0) return userName; // e.g. SYSTEM
		return domainName+"\\"+userName;
	}

	public String getMessage()
	{
		// A non-empty message wins. Otherwise the strings become numbered, tab-indented lines, so
		// {"a","b"} gives "\t0) a\n\t1) b\n", and a null array gives "".
		if(message != null && message.length() > 0) return message;
		StringBuffer buff = new StringBuffer();
		if(strings != null) for(int i=0;i<strings.length;i++)
		{
			buff.append("\t").append(i).append(") ").append(strings[i]).append("\n");
		}
		return buff.toString();
	}


	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("Windows Event #").append(recordNumber).append(" User:").append(getQualifiedUsername()).append(" Generated:").append(timeGenerated).append(" Written:").append(timeWritten).append("\n");
		buff.append("\t Computer: ").append(computerName).append("\tSource: ").append(source).append("\n");
		buff.append("\t EventID:").append(eventID).append(" (EventType:").append(getEventTypeName()).append(", EventCategory:").append(eventCategory).append(")").append("\n");
		buff.append("\t EventIDCode:").append(getEventIDStatusCode()).append(" EventIDFacility:").append(getEventIDFacilityCode())
		.append(" CustomerBit:").append(getEventIDCustomerBitString()).append(" Severity:").append(getEventIDSeverity()).append("\n");

		// This uses the same fallback as getMessage, but the message gets no trailing newline,
		// unlike the strings branch.
		if(message != null && message.length() > 0) buff.append("\tMessage: ").append(message);
		else
		{
			if(strings != null) for(int i=0;i<strings.length;i++)
			{
				buff.append("\t").append(i).append(") ").append(strings[i]).append("\n");
			}
		}
		return buff.toString();
	}


	public String getComputerName() {
		return computerName;
	}

	public String getSource() {
		return source;
	}

	public int getEventType() {
		return eventType;
	}

}
