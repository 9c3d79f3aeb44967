package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Graph request. Nothing is sent. With an open session a post is
 * kept (its parameters, see getPostsForTest) and answered as done, and the "me" request answers the
 * signed-in user under the Graph alias "me". Without one, a request answers an error. Answers are
 * posted on the main looper, as executeAsync's are.
 */
public class Request {

    private static final List<Bundle> sPosts = new ArrayList<Bundle>();

    private static final GraphUser ME = new GraphUser() {
        @Override
        public String getId() {
            return "me";
        }
    };

    private final Session mSession;
    private final boolean mPost;
    private final Callback mCallback;
    private final Bundle mParameters = new Bundle();

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, boolean post, Callback callback) {
        mSession = session;
        mPost = post;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, false, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(response.getError() == null ? ME : null, response);
            }
        });
    }

    // The app passes no place and no tags, so only the message is put in the parameters.
    public static Request newStatusUpdateRequest(Session session, String message, GraphPlace place,
            List<GraphUser> tags, Callback callback) {
        final Request request = new Request(session, true, callback);
        request.mParameters.putString("message", message);
        return request;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        final Response response;
        if (mSession == null || !mSession.isOpened()) {
            response = new Response(new FacebookRequestError("Session is not open"));
        } else {
            if (mPost) {
                sPosts.add(new Bundle(mParameters));
            }
            response = new Response(null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(response);
            }
        });
    }

    /** For tests only: the parameters of every post made so far, oldest first. */
    public static List<Bundle> getPostsForTest() {
        return sPosts;
    }
}
