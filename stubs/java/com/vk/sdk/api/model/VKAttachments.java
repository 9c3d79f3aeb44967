package com.vk.sdk.api.model;

import java.util.ArrayList;

/**
 * Stand-in for the VK Android SDK 1.x attachment list; the app only attaches links.
 */
public class VKAttachments extends ArrayList<VKApiLink> {
}
