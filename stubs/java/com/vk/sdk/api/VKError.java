package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK 1.x error. The request stand-in gives one only when there is no
 * VK session (code 5, the VK API's "user authorization failed").
 */
public class VKError {
    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + "): " + errorMessage;
    }
}
