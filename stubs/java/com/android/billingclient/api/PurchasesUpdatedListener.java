/*
 * Stand-in for Play Billing's purchase-flow listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult aResult, List<Purchase> aPurchases);
}
