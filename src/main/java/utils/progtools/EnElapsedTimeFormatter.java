/*
 * Turns a duration in milliseconds into English text in several styles. getFormattedTime names
 * only the largest unit, and the ago/in wrappers build on it. getCompleteFormattedTime recurses on
 * the remainder to list every non-zero unit. getAbbreviatedFormattedTime names any unit of a day
 * or more and then shows a UTC clock, and getCompressedFormattedTime builds a fixed month, day and
 * clock layout. All of them share the unit constants, where a month counts as 31 days and a year
 * as 365.
 */
package utils.progtools;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EnElapsedTimeFormatter
{
	private static final long ONE_SEC = 1000l;
	private static final long ONE_MIN = 60000l;
	private static final long ONE_HOUR = 3600000l;
	private static final long ONE_DAY = 86400000l;
	/**
	 * 2678400000 ms is 31 days, and ONE_YEAR is 365 days, so twelve months (372 days) are longer
	 * than a year.
	 */
	private static final long ONE_MONTH = 2678400000l;
	private static final long ONE_YEAR = 31536000000l;
	
	/**
	 * The pattern has no grouping separator, and since every argument is a long divided by a long,
	 * the fraction part never appears.
	 */
	private static final DecimalFormat df = new DecimalFormat("#######################0.#################################");
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT_NOMS = new SimpleDateFormat("HH:mm:ss");
	static
	{
		// UTC keeps a duration formatted as a Date reading as hours counted from zero, with no
		// local offset added.
		ABBREVIATED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		ABBREVIATED_TIME_FORMAT_NOMS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * @param t The double-precision float that may be NaN/POS_INF/NEG_INF/MAX_VALUE/MIN_VALUE
	 * @return True if t is invalid and should be represented as a blank.  False otherwise.
	 */
	protected boolean isBad(double t) {
		if (Double.isNaN(t) || Double.isInfinite(t) || Double.MAX_VALUE == t || Double.MIN_VALUE == t)
			return true;
		return false;
	}

	public String getFormattedTimeAgo(long timeInMillis) {
		if (isBad(timeInMillis))
			return "-";
		return getFormattedTime(timeInMillis)+" "+"ago";
	}

	public String getFormattedTimeIn(long timeInMillis) {
		if (isBad(timeInMillis))
			return "-";
		return "In "+getFormattedTime(timeInMillis);
	}
	
	public String getFormattedTime(long timeInMillis)
	{
		if (isBad(timeInMillis))
			return "";
		
		// Integer division truncates each unit, e.g. 90000 ms is below ONE_HOUR and 90000/60000 =
		// 1, which gives "1 min".
		if (timeInMillis < ONE_SEC)
		{
			if (timeInMillis == 1)
				return df.format(timeInMillis) + " ms";
			else
				return df.format(timeInMillis) + " ms";
		}
		else if (timeInMillis < ONE_MIN)
		{
			if (timeInMillis / ONE_SEC == 1)
				return df.format(timeInMillis / ONE_SEC) + " sec";
			else
				return df.format(timeInMillis / ONE_SEC) + " secs";
		}
		else if (timeInMillis < ONE_HOUR)
		{
			if (timeInMillis / ONE_MIN == 1)
				return df.format(timeInMillis / ONE_MIN) + " min";
			else
				return df.format(timeInMillis / ONE_MIN) + " mins";
		}
		else if (timeInMillis < ONE_DAY)
		{
			if (timeInMillis / ONE_HOUR == 1)
				return df.format(timeInMillis / ONE_HOUR) + " hr";
			else
				return df.format(timeInMillis / ONE_HOUR) + " hrs";
		}
		else if (timeInMillis < ONE_MONTH)
		{
			if (timeInMillis / ONE_DAY == 1)
				return df.format(timeInMillis / ONE_DAY) + " day";
			else
				return df.format(timeInMillis / ONE_DAY) + " days";
		}
		else if (timeInMillis >= ONE_MONTH && timeInMillis < ONE_MONTH*12)
		{
			if (timeInMillis / ONE_MONTH == 1)
				return df.format(timeInMillis / ONE_MONTH) + " month";
			else
				return df.format(timeInMillis / ONE_MONTH) + " months";
		}
		else
		{
			if (timeInMillis / ONE_YEAR == 1)
				return df.format(timeInMillis / ONE_YEAR) + " year";
			else
				return df.format(timeInMillis / ONE_YEAR) + " years";
		}
	}

	/**
	 * Returns the time such as "13 days 20:07:09.259". Below one day only the clock part is shown.
	 */
	public String getAbbreviatedFormattedTime(long timeInMillis, boolean useMS)
	{
		// Zero ends the recursion, and the clock branch always leaves remaining at 0.
		if (timeInMillis == 0)
			return "";
		
		if (isBad(timeInMillis))
			return "";
		
		String cur = "";
		long remaining = 0;
		
		// Only a duration of a day or more is named in words; whatever is left is printed by the
		// recursive call, as a clock once it is below a day. e.g. 123123123 ms is 1 day plus
		// 36723123 ms, which gives "1 day 10:12:03 ", with the trailing space coming from the
		// final empty call.
		if (timeInMillis >= ONE_DAY)
		{
			if (timeInMillis < ONE_MONTH)
			{
				if (timeInMillis / ONE_DAY == 1)
					cur = df.format(timeInMillis / ONE_DAY) + " day";
				else
					cur = df.format(timeInMillis / ONE_DAY) + " days";
				remaining = timeInMillis % ONE_DAY;
			}
			else if (timeInMillis >= ONE_MONTH && timeInMillis < ONE_MONTH*12)
			{
				if (timeInMillis / ONE_MONTH == 1)
					cur = df.format(timeInMillis / ONE_MONTH) + " month";
				else
					cur = df.format(timeInMillis / ONE_MONTH) + " months";
				
				remaining = timeInMillis % ONE_MONTH;
			}
			else
			{
				if (timeInMillis / ONE_YEAR == 1)
					cur = df.format(timeInMillis / ONE_YEAR) + " year";
				else
					cur = df.format(timeInMillis / ONE_YEAR) + " years";
				
				remaining = timeInMillis % ONE_YEAR;
			}
		}
		else
		{
			if (useMS)
				cur = ABBREVIATED_TIME_FORMAT.format(new Date(timeInMillis));
			else
				cur = ABBREVIATED_TIME_FORMAT_NOMS.format(new Date(timeInMillis));
		}

		return cur+" "+getAbbreviatedFormattedTime(remaining, useMS);
	}

	/**
	 * Returns the time as Day/Month/Hours/Minutes/Seconds/Fractional seconds...drops ANY block that is equal to 0.
	 */
	public String getCompleteFormattedTime(long timeInMillis)
	{
		return getCompleteFormattedTime(timeInMillis, true);
	}
	
	/**
	 * @param timeInMillis The amount of time you want formatted.
	 * @param includeMillis TRUE to include the milliseconds, FALSE to drop the fraction of a second.
	 * @return The time as Day/Month/Hours/Minutes/Seconds/Fractional seconds...drops ANY block that is equal to 0.
	 */
	public String getCompleteFormattedTime(long timeInMillis, boolean includeMillis)
	{
		if (timeInMillis == 0)
			return "";
		
		if (isBad(timeInMillis))
			return "";
		
		if (!includeMillis) { // Drop fraction of a second.
			// e.g. 123123123 becomes 123123000; the recursive calls use the one-argument form with
			// milliseconds, but no milliseconds are left by then.
			timeInMillis = ONE_SEC*(timeInMillis/ONE_SEC);
		}
		
		String cur = "";
		long remaining = 0;
		
		if (timeInMillis < ONE_SEC)
		{
			if (timeInMillis == 1)
				cur = df.format(timeInMillis) + " ms";
			else
				cur = df.format(timeInMillis) + " ms";
		}
		else if (timeInMillis < ONE_MIN)
		{
			if (timeInMillis / ONE_SEC == 1)
				cur = df.format(timeInMillis / ONE_SEC) + " sec";
			else
				cur = df.format(timeInMillis / ONE_SEC) + " secs";
			
			remaining = timeInMillis % ONE_SEC;
		}
		else if (timeInMillis < ONE_HOUR)
		{
			if (timeInMillis / ONE_MIN == 1)
				cur = df.format(timeInMillis / ONE_MIN) + " min";
			else
				cur = df.format(timeInMillis / ONE_MIN) + " mins";
			
			remaining = timeInMillis % ONE_MIN;
		}
		else if (timeInMillis < ONE_DAY)
		{
			if (timeInMillis / ONE_HOUR == 1)
				cur = df.format(timeInMillis / ONE_HOUR) + " hr";
			else
				cur = df.format(timeInMillis / ONE_HOUR) + " hrs";

			remaining = timeInMillis % ONE_HOUR;
		}
		else if (timeInMillis < ONE_MONTH)
		{
			if (timeInMillis / ONE_DAY == 1)
				cur = df.format(timeInMillis / ONE_DAY) + " day";
			else
				cur = df.format(timeInMillis / ONE_DAY) + " days";
			remaining = timeInMillis % ONE_DAY;
		}
		else
		{
			// MONTHLY HAS INACCURACIES! A month is counted as 31 days.
			if (timeInMillis >= ONE_MONTH && timeInMillis < ONE_MONTH*12)
			{
				if (timeInMillis / ONE_MONTH == 1)
					cur = df.format(timeInMillis / ONE_MONTH) + " month";
				else
					cur = df.format(timeInMillis / ONE_MONTH) + " months";
				
				remaining = timeInMillis % ONE_MONTH;
			}
			else
			{
				if (timeInMillis / ONE_YEAR == 1)
					cur = df.format(timeInMillis / ONE_YEAR) + " year";
				else
					cur = df.format(timeInMillis / ONE_YEAR) + " years";
				
				remaining = timeInMillis % ONE_YEAR;
			}
		}
		
		// Recursing on the remainder lists each smaller non-zero unit, e.g. 123123123 gives "1 day
		// 10 hrs 12 mins 3 secs 123 ms", and trim removes the space left when the remainder is
		// empty.
		String nextBit = getCompleteFormattedTime(remaining);

		return ((cur + " " + nextBit).trim());
	}

	
	/**
	 * Returns the abbreviated time such as "M0-15 23:11:05.123" or "M1-00 03:45:00"
	 */
	public String getCompressedFormattedTime(long timeInMillis, boolean ms)
	{
		StringBuffer sb = new StringBuffer();
		long N;
		
		// The month count is not padded, while days, hours, minutes and seconds are padded to two
		// digits, e.g. 123123123 gives "M0-01 10:12:03".
		N = timeInMillis / ONE_MONTH;
		sb.append('M'); sb.append(N); sb.append('-');
		timeInMillis = timeInMillis % ONE_MONTH;
		
		N = timeInMillis / ONE_DAY;
		if (N<10) sb.append('0');
		sb.append(N); sb.append(' ');
		timeInMillis = timeInMillis % ONE_DAY;
	
		N = timeInMillis / ONE_HOUR;
		if (N<10) sb.append('0');
		sb.append(N); sb.append(':');
		timeInMillis = timeInMillis % ONE_HOUR;
	
		N = timeInMillis / ONE_MIN;
		if (N<10) sb.append('0');
		sb.append(N); sb.append(':');
		timeInMillis = timeInMillis % ONE_MIN;
	
		N = timeInMillis / ONE_SEC;
		if (N<10) sb.append('0');
		sb.append(N);
	
		if (ms)
		{
			// Milliseconds are padded to three digits, e.g. 5 becomes "005".
			sb.append('.');		// to the 3 digit place
			timeInMillis = timeInMillis % ONE_SEC;
			N = timeInMillis;

			if (N<10) { sb.append('0'); sb.append('0'); }
			else if (N<100) sb.append('0');
			sb.append(N);
		}
		return sb.toString();
	}
	
	
	public static void main(String[] args) throws IOException {
		EnElapsedTimeFormatter et = new EnElapsedTimeFormatter();
		System.out.println(et.getCompleteFormattedTime(123123123l));
		System.out.println(et.getCompleteFormattedTime(123123123l, false));
		System.out.println(et.getAbbreviatedFormattedTime(123123123l, false));
		System.out.println(et.getCompressedFormattedTime(123123123l, false));
		System.out.println(et.getCompressedFormattedTime(System.currentTimeMillis(), true));
	}
}
