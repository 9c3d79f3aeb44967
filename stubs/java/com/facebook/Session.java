package com.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x session. There is no Facebook here: a session opens when asked,
 * with no login screen and every permission asked for granted. As in the SDK, each state change is
 * reported to the open request's callback, posted on the main looper.
 */
public class Session {

    private static Session sActiveSession;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;
    private StatusCallback mCallback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;

        // The SDK starts its login activity from this fragment; the stand-in starts none.
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    /**
     * The context is ignored, so no cached token is loaded and every session starts CREATED,
     * unlike the SDK.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public void openForPublish(OpenRequest request) {
        mCallback = request.mCallback;
        mState = SessionState.OPENING;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A session closed before the login came back stays closed.
                if (mState == SessionState.OPENING) {
                    changeState(SessionState.OPENED);
                }
            }
        });
    }

    // No login activity is started, so no result is this session's.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyState(SessionState.CLOSED);
            }
        });
    }

    private void changeState(SessionState state) {
        mState = state;
        notifyState(state);
    }

    private void notifyState(SessionState state) {
        if (mCallback != null) {
            mCallback.call(this, state, null);
        }
    }
}
