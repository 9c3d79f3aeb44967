package com.vk.sdk;

/**
 * Stand-in for the VK Android SDK 1.x access token: the token string and the id of the user it
 * signs in.
 */
public class VKAccessToken {
    public String accessToken;
    public String userId;
}
