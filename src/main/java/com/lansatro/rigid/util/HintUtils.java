/*
 * Decides when to show one-time hints and records the ones already shown, both in the sShown map
 * and in the "hints" preferences. The static block loads the stored record when the class first
 * loads. TIMELINE, the only hint, shows once scene time reaches 10000 and total touch movement
 * exceeds 3000, unless it was already shown.
 */
package com.lansatro.rigid.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.view.CharTouchHandler;
import com.lansatro.rigid.view.SceneView;

import java.util.HashMap;
import java.util.Map;

public class HintUtils {
    private static Map<HINT, Boolean> sShown = new HashMap();

    public enum HINT {TIMELINE}

    private static final String PREF_HINT = "hints";

    static {
        SharedPreferences prefs = RigidApp.sInstance.getSharedPreferences(PREF_HINT, Context.MODE_PRIVATE);
        if (prefs.contains("timeline")) {
            sShown.put(HINT.TIMELINE, true);
        }
    }

    public static boolean shouldShowHint(HINT hint, SceneView sceneView) {
        boolean result = true;
        switch (hint) {
            case TIMELINE:
                boolean timeOk = sceneView.scene.record.curTime >= 10000;
                boolean movedFar = CharTouchHandler.sTotalMovedDistance > 3000f;
                // All three checks must pass; failing any one suppresses the hint.
                if (!timeOk || !movedFar || sShown.containsKey(hint)) {
                    result = false;
                }
                break;
            default:
                // Any other hint is never shown.
                result = false;
        }

        return result;
    }

    public static void onHintShown(HINT hint) {
        sShown.put(hint, true);
        SharedPreferences prefs = RigidApp.sInstance.getSharedPreferences(PREF_HINT, Context.MODE_PRIVATE);
        // Stores the same "timeline" key that the static block checks.
        prefs.edit().putBoolean("timeline", true).commit();
    }
}
