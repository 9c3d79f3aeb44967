package org.dorvitra.jsrt.api;

/***
 * \file InvalidSRTException.java
 * 
 * Thrown when the content of an SRT file is not in SRT format
 * 
 ***/
public class InvalidSRTException extends SRTException {

	/**
	 * Exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the parse error behind it, such as a NumberFormatException or ParseException.
	 */
	public InvalidSRTException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidSRTException(String message) {
		super(message);
	}
}
