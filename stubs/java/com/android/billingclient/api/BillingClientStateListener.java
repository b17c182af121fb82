/*
 * Stand-in for Play Billing's connection listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult aBillingResult);

    void onBillingServiceDisconnected();
}
