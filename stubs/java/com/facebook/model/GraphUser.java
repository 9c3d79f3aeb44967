package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x Graph user; only the id is read.
 */
public interface GraphUser {
    String getId();
}
