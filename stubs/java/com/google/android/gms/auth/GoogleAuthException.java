package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' sign-in failure. The sign-in stand-in never fails, so nothing
 * here throws one; the app and google-api-client-android only catch it.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
