package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdError: why a load failed.
 */
public class AdError {
    private final String mMessage;

    AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
