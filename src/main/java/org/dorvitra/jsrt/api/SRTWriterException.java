package org.dorvitra.jsrt.api;

/***
 * \file SRTWriterException.java
 * 
 * Thrown when an SRT file cannot be written
 * 
 ***/
public class SRTWriterException extends SRTException {

	/**
	 * Exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the underlying failure. The message comes from the cause's toString.
	 */
	public SRTWriterException(Throwable cause) {
		super(cause);
	}

	public SRTWriterException(String message) {
		super(message);
	}
}
