package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x request error. The request stand-in gives one only when there is
 * no open session.
 */
public class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mErrorMessage;
    }
}
