/*
 * Wraps editor failures as SRTException subclasses; each of the three constructors passes its
 * message, cause, or both straight to the matching parent constructor.
 */
package org.dorvitra.jsrt.editor;

import org.dorvitra.jsrt.api.SRTException;

/***
 * \file SRTEditorException.java
 * 
 * Editor exception wrapper
 * 
 ***/
public class SRTEditorException extends SRTException {

	private static final long serialVersionUID = 1L;

	public SRTEditorException(String message, Throwable cause) {
		super(message, cause);
	}

	public SRTEditorException(String message) {
		super(message);
	}

	public SRTEditorException(Throwable cause) {
		super(cause);
	}
}
