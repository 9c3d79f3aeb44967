package org.dorvitra.jsrt.api;

/***
 * \file SRTReaderException.java
 * 
 * Thrown when an SRT file cannot be opened or read
 * 
 ***/
public class SRTReaderException extends SRTException {

	/**
	 * Exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the IOException, including FileNotFoundException when the file is missing.
	 */
	public SRTReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
