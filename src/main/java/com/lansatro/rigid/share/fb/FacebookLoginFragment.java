package com.lansatro.rigid.share.fb;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lansatro.director.R;

import java.util.Arrays;
import java.util.List;

/**
 * The Facebook button of the share dialog. A tap logs in to Facebook with permission to post (the
 * login result goes to the host fragment, which forwards it back through onActivityResult) and
 * then tells the callback that a post can be made. An open session skips the login.
 */
public class FacebookLoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FacebookLoginFragment";

    /**
     * Only this publish permission is asked for. No read permission is requested here.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    public interface OnLoggedInCallback {
        void onSuccess();
    }

    private Fragment mHost;
    private OnLoggedInCallback mCallback;

    /**
     * Runs on every session state change. Only OPENED without an exception reaches mCallback; a
     * failed login is just logged, so the user can tap again.
     */
    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Log.e(TAG, "Facebook login failed", exception);
            } else if (state == SessionState.OPENED) {
                mCallback.onSuccess();
            }
        }
    };

    /** True while the active Facebook session is open. */
    public static boolean isLoggedIn() {
        final Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /** The fragment the login screen is started from, so its result comes back there. */
    public void setHostFragment(Fragment host) {
        mHost = host;
    }

    public void setOnReadyToPostCallback(OnLoggedInCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facebook_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.fbPostButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // mCallback must be set before the first tap, or this throws.
        if (isLoggedIn()) {
            mCallback.onSuccess();
            return;
        }
        // A closed session can't be opened again, so each login gets a new one.
        final Session session = new Session(getActivity());
        Session.setActiveSession(session);
        // The request is built on mHost so that the login screen's result returns to that
        // fragment. setHostFragment must therefore be called before a tap.
        session.openForPublish(new Session.OpenRequest(mHost).
                setPermissions(PUBLISH_PERMISSIONS).
                setCallback(mStatusCallback));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session needs the result to finish opening and fire mStatusCallback. With no active
        // session the result is dropped.
        final Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }
}
