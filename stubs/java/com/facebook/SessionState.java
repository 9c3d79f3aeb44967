package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session states, the ones the session stand-in goes through.
 */
public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED
}
