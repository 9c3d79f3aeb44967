package org.dorvitra.jsrt.api;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * 
 * Container for SRT elements
 * 
 */
public class SRTInfo implements Iterable<SRT>, Cloneable {

	/**
	 * Ordered and de-duplicated by SRT's own comparison, not by insertion order. The lookups by
	 * number below rely on that ordering.
	 */
	private final TreeSet<SRT> info;

	public SRTInfo() {
		info = new TreeSet<>();
	}

	/**
	 * 
	 * Copy constructor.
	 * 
	 * @param srtInfo
	 *            - container to copy.
	 * 
	 */
	public SRTInfo(SRTInfo srtInfo) {
		// Copies the set with its ordering, but the SRT elements themselves are shared with the
		// source.
		info = new TreeSet<>(srtInfo.info);
	}

	/**
	 * Adds SRT to the container. Order does not depend on an insertion order
	 * 
	 * @param srt
	 *            - SRT
	 */
	public void add(SRT srt) {
		// TreeSet.add keeps an existing element that compares equal. Removing first lets the new
		// SRT replace the old one.
		remove(srt);
		info.add(srt);
	}

	/**
	 * 
	 * Iterates SRT elements in number order.
	 * 
	 */
	@Override
	public Iterator<SRT> iterator() {
		return info.iterator();
	}

	/**
	 * 
	 * Returns elements count
	 * 
	 * @return integer
	 */
	public int size() {
		return info.size();
	}

	/**
	 * 
	 * Removes element
	 * 
	 * @param srt
	 *            - SRT to remove
	 */
	public void remove(SRT srt) {
		info.remove(srt);
	}

	/**
	 * 
	 * Removes SRT element with given number
	 * 
	 * @param number
	 *            - SRT number
	 * 
	 */
	public void remove(int number) {
		// A missing number removes nothing.
		info.remove(new SRT(number, null, null));
	}

	/**
	 * 
	 * Returns element with given number
	 * 
	 * @param number
	 *            -SRT number
	 * 
	 * @return SRT instance, or null if there is none with that number
	 * 
	 */
	public SRT get(int number) {
		return get(new SRT(number, null, null));
	}

	/**
	 * 
	 * Returns element
	 * 
	 * @param srt
	 *            -SRT
	 * 
	 * @return SRT instance, or null if there is none with that number
	 * 
	 */
	public SRT get(SRT srt) {
		// ceiling is the first element not less than srt: srt's own only when the numbers match.
		SRT found = info.ceiling(srt);
		return srt.equals(found) ? found : null;
	}

	/**
	 * 
	 * Checks membership
	 * 
	 * @param number
	 *            - SRT number
	 * 
	 * @return true, if element is contained in a container
	 * 
	 */
	public boolean contains(int number) {
		return info.contains(new SRT(number, null, null));
	}

	/**
	 * 
	 * Checks membership
	 * 
	 * @param srt
	 *            - SRT object
	 * 
	 * @return true, if element is contained in a container
	 * 
	 */
	public boolean contains(SRT srt) {
		return info.contains(srt);
	}

	/**
	 * Clones this instance
	 */
	@Override
	public Object clone() {
		// Shallow copy, made through the copy constructor.
		return new SRTInfo(this);
	}

}
