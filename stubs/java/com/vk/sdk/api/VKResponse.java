package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK 1.x answer to a request. The request stand-in answers "done" with
 * no body.
 */
public class VKResponse {
    public final VKRequest request;

    VKResponse(VKRequest request) {
        this.request = request;
    }
}
