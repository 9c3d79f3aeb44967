package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' DefaultAdListener: an AdListener that does nothing.
 */
public class DefaultAdListener implements AdListener {
    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }
}
