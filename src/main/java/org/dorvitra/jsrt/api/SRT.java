package org.dorvitra.jsrt.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/***
 * \file SRT.java
 * 
 * One subtitle cue: its number, time range and text lines
 * 
 ***/
public class SRT implements Comparable<SRT> {

	/**
	 * Cue number. Ordering, equality and hashing use only this field.
	 */
	public int number;

	/**
	 * Start of the cue; the time of day in the default time zone carries the value.
	 */
	public Date startTime;

	/**
	 * End of the cue; the time of day in the default time zone carries the value.
	 */
	public Date endTime;

	/**
	 * Text lines, in file order.
	 */
	public List<String> text;

	/**
	 * 
	 * Creates a cue.
	 * 
	 * @param number
	 *            - cue number
	 * @param startTime
	 *            - start time, may be null for lookup keys
	 * @param endTime
	 *            - end time, may be null for lookup keys
	 * @param text
	 *            - text lines; a null array gives an empty list
	 * 
	 */
	public SRT(int number, Date startTime, Date endTime, String... text) {
		this.number = number;
		this.startTime = startTime;
		this.endTime = endTime;
		// Copied into a modifiable list so the caller's array is not shared.
		this.text = new ArrayList<>();
		if (text != null) {
			Collections.addAll(this.text, text);
		}
	}

	/**
	 * Compares by number only.
	 */
	@Override
	public int compareTo(SRT other) {
		// Integer.compare cannot overflow the way subtracting the numbers could, for example
		// MIN_VALUE minus 1.
		return Integer.compare(number, other.number);
	}

	/**
	 * Two cues are equal when their numbers are equal, whatever their times and text.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Also true for subclasses of SRT, and false for null.
		if (!(obj instanceof SRT)) {
			return false;
		}
		return number == ((SRT) obj).number;
	}

	@Override
	public int hashCode() {
		// Agrees with equals, which reads only the number, so cues that share a number count as
		// duplicates in hash sets.
		return number;
	}
}
