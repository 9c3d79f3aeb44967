package com.lansatro.rigid.billing;

/**
 * Stand-in for a Play product listing.
 */
public class SkuDetails {
    /** The formatted price, e.g. "$0.99". */
    public String priceText;
}
