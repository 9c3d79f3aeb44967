package com.vk.sdk.api.model;

/**
 * Stand-in for the VK Android SDK 1.x wall.post answer model. The app only names the class; the
 * request stand-in parses no answer into it.
 */
public class VKWallPostResult {
}
