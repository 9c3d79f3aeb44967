package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stand-in for Google Play services' token service, with the members the app (YtShareService) and
 * google-api-client-android's GoogleAccountCredential call. There is no sign-in service: a token
 * request answers at once with a token made from the account name and the scope (both, base64
 * url-safe), and nothing is cached.
 */
public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // As in Play services, the name makes a Google account, which refuses an empty name.
        final Account account = new Account(accountName, "com.google");
        final byte[] raw = (account.name + " " + scope).getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // Tokens are made afresh on every request, so there is nothing to drop.
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        Log.d(TAG, "clearToken " + token);
    }

    public static void invalidateToken(Context context, String token) {
        Log.d(TAG, "invalidateToken " + token);
    }
}
