package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x request answer: done, or the error it failed with.
 */
public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
