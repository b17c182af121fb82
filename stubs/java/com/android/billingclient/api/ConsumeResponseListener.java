/*
 * Stand-in for Play Billing's consume listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult aResult, String aPurchaseToken);
}
