package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' Ad: the ad a listener is told about. There is no ad network here.
 */
public interface Ad {
}
