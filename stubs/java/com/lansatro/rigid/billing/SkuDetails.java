package com.lansatro.rigid.billing;

/**
 * Stand-in for a Play product listing. The billing stand-in knows no listings, so none is made.
 */
public class SkuDetails {
    /** The formatted price, e.g. "$0.99". */
    public String priceText;
}
