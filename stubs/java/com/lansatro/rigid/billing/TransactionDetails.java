package com.lansatro.rigid.billing;

/**
 * Stand-in for a Play purchase's details. Only used as a parameter type; the billing stand-in
 * never completes a purchase, so none is made.
 */
public class TransactionDetails {
}
