package com.lansatro.rigid.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: events and sessions are only logged, nothing is sent.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void event(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    public static void startSession(Context ctx) {
        Log.d(TAG, "start " + ctx);
    }

    public static void endSession(Context ctx) {
        Log.d(TAG, "end " + ctx);
    }
}
