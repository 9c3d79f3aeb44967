package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' "services missing or out of date" sign-in failure. Only
 * google-api-client-android refers to it; the stand-in services are always available, so none is
 * thrown.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
