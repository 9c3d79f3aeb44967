package com.vk.sdk;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the VK Android SDK 1.x session. There is no VK here: authorize signs in at once,
 * with no login screen, as this device's one VK user (a random user id fixed for the process), and
 * reports the new token to the listener given to initialize, posted on the main looper. The token
 * is kept in memory for the process, so wakeUpSession finds it afterwards (the app's upload
 * service runs in the same process).
 */
public class VKSdk {

    private static final String USER_ID = String.valueOf(new Random().nextInt(Integer.MAX_VALUE) + 1);

    private static VKSdkListener sListener;
    private static VKAccessToken sAccessToken;

    /**
     * appId is ignored, unlike in the VK SDK.
     */
    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
    }

    public static boolean wakeUpSession() {
        return sAccessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    /**
     * scope is ignored; the VK SDK asks for these permissions.
     */
    public static void authorize(String... scope) {
        final VKAccessToken token = new VKAccessToken();
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.userId = USER_ID;
        sAccessToken = token;

        final VKSdkListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveNewToken(token);
            }
        });
    }

    // The SDK starts its login screen from the fragment; the stand-in needs none.
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth,
            Fragment fragment) {
        authorize(scope);
    }
}
