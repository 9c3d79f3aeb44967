package com.appnext.appnextsdk;

/**
 * Stand-in for Appnext's ad-loaded callback.
 */
public interface OnAdLoadInterface {
    void adLoaded();
}
