package org.dorvitra.jsrt.api;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * \file SRTTimeFormat.java
 * 
 * Converts between SRT time stamps ("HH:mm:ss,SSS") and dates
 * 
 ***/
public class SRTTimeFormat {

	/**
	 * Hours, minutes, seconds and milliseconds. Hours may have one or two digits.
	 */
	private static final Pattern TIME = Pattern
			.compile("(\\d{1,2}):(\\d{2}):(\\d{2}),(\\d{3})");

	private SRTTimeFormat() {
	}

	/***
	 * Formats the time of day of a date, read in the default time zone
	 * 
	 * \param date - date to format
	 * 
	 * \return text such as "00:01:02,500"
	 ***/
	public static String format(Date date) {
		// Uses the default time zone, like parse, so a parsed time formats back to its text with
		// two-digit hours, for example "1:02:03,000" becomes "01:02:03,000".
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%02d:%02d:%02d,%03d",
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
	}

	/***
	 * Parses a time stamp into a date on 1 January 1970 in the default time
	 * zone
	 * 
	 * \param text - text such as "00:01:02,500"; surrounding spaces are ignored
	 * 
	 * \return the date
	 * 
	 * \throws ParseException if the text is not a valid time stamp
	 ***/
	public static Date parse(String text) throws ParseException {
		// Null is rejected with a ParseException, so callers handle it like bad text.
		if (text == null) {
			throw new ParseException("No SRT time", 0);
		}
		Matcher m = TIME.matcher(text.trim());
		if (!m.matches()) {
			throw new ParseException("Bad SRT time: " + text, 0);
		}
		int hours = Integer.parseInt(m.group(1));
		int minutes = Integer.parseInt(m.group(2));
		int seconds = Integer.parseInt(m.group(3));
		// Three digits cap milliseconds at 999, so they need no range check.
		int millis = Integer.parseInt(m.group(4));
		// Out-of-range fields would roll over in the calendar, so they are rejected here.
		if (hours > 23 || minutes > 59 || seconds > 59) {
			throw new ParseException("SRT time out of range: " + text, 0);
		}
		Calendar cal = Calendar.getInstance();
		// Clears the current date and milliseconds set by getInstance, so only the fields set
		// below count.
		cal.clear();
		cal.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
		cal.set(Calendar.MILLISECOND, millis);
		return cal.getTime();
	}
}
