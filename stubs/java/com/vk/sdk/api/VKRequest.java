package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VK Android SDK 1.x API request. Nothing is sent. With a VK session the request
 * is kept (see getPostsForTest) and answered as done; without one it answers an authorization
 * error. Answers are posted on the main looper, as the SDK's are.
 */
public class VKRequest {

    private static final List<VKRequest> sPosts = new ArrayList<VKRequest>();

    public final String methodName;
    private final VKParameters mParameters;

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public VKRequest(String method, VKParameters parameters) {
        methodName = method;
        mParameters = parameters;
    }

    public VKParameters getMethodParameters() {
        return mParameters;
    }

    // The SDK parses the answer into this model; the stand-in's answer has no body to parse.
    public void setModelClass(Class<?> modelClass) {
    }

    public void executeWithListener(final VKRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (VKSdk.getAccessToken() == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new VKError(5, "User authorization failed: no access token"));
                }
            });
            return;
        }
        sPosts.add(this);
        final VKResponse response = new VKResponse(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** For tests only: every request answered as done so far, oldest first. */
    public static List<VKRequest> getPostsForTest() {
        return sPosts;
    }
}
