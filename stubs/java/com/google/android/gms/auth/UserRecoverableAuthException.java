package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' sign-in failure that the user can fix on the screen the
 * intent opens (e.g. a consent screen). The sign-in stand-in never asks for consent, so none is
 * thrown.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
