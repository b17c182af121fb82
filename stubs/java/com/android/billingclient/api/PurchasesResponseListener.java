/*
 * Stand-in for Play Billing's held-purchases listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult aResult, List<Purchase> aPurchases);
}
