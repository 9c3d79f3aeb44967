package com.vk.sdk.api.model;

/**
 * Stand-in for the VK Android SDK 1.x link attachment.
 */
public class VKApiLink {
    public String title;
    public String url;
}
