/*
 * Stand-in for Play Billing's purchase-history listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult aResult, List<PurchaseHistoryRecord> aRecords);
}
