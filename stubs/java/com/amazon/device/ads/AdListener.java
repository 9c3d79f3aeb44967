package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdListener.
 */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
