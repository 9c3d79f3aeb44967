package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the VK Android SDK 1.x activity helper: it keeps the activity dialogs are shown
 * over.
 */
public class VKUIHelper {

    private static Activity sTopActivity;

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    // No login activity is started, so there is no result to take.
    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
    }
}
