package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x Graph place; the app only passes null for it.
 */
public interface GraphPlace {
}
