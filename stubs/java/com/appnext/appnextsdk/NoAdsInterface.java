package com.appnext.appnextsdk;

/**
 * Stand-in for Appnext's no-ads callback.
 */
public interface NoAdsInterface {
    void noAds();
}
