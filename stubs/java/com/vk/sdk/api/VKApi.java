package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiWall;

/**
 * Stand-in for the VK Android SDK 1.x method groups; only the wall is used.
 */
public class VKApi {

    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
