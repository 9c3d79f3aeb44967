package com.vk.sdk.api;

import java.util.HashMap;

/**
 * Stand-in for the VK Android SDK 1.x method parameters: a name to value map.
 */
public class VKParameters extends HashMap<String, Object> {

    /** Takes names and values in turn, e.g. from("owner_id", 1, "message", "Hi"). */
    public static VKParameters from(Object... args) {
        final VKParameters params = new VKParameters();
        for (int i = 0; i < args.length; i += 2) {
            params.put(String.valueOf(args[i]), args[i + 1]);
        }
        return params;
    }
}
