package org.dorvitra.jsrt.api;

/***
 * \file SRTException.java
 * 
 * Base of the SRT exceptions; unchecked
 * 
 ***/
public class SRTException extends RuntimeException {

	/**
	 * Exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public SRTException(String message, Throwable cause) {
		super(message, cause);
	}

	public SRTException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString, as RuntimeException(Throwable) sets it.
	 */
	public SRTException(Throwable cause) {
		super(cause);
	}
}
