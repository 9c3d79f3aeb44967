/*
 * Unchecked exception carrying a fixed message about a missing title view.
 */
package com.lansatro.rigid.util.tooltip.exception;

public class NoTitleViewRuntimeException extends RuntimeException {

    public NoTitleViewRuntimeException() {
        super("No title View found. Are you sure it exists?");
    }

}
