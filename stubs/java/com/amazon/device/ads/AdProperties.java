package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdProperties. Only a parameter type; no ad is ever loaded.
 */
public class AdProperties {
}
