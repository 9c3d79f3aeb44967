package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * Stand-in for the VK Android SDK 1.x wall methods; only wall.post is used.
 */
public class VKApiWall {

    public VKRequest post(VKParameters params) {
        return new VKRequest("wall.post", params);
    }
}
