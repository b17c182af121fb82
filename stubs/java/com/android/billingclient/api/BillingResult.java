/*
 * Stand-in for Play Billing's result: the billing service can't be had here. It carries a response code.
 */
package com.android.billingclient.api;

/**
 * Has no debug message, unlike Play Billing's result.
 */
public class BillingResult {
    private final int mResponseCode;

    BillingResult(int aResponseCode) {
        mResponseCode = aResponseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
