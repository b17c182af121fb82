/*
 * Stand-in for Play Billing's purchase-history record: the billing service can't be had here.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String mOriginalJson;
    private final String mPurchaseToken;

    PurchaseHistoryRecord(String aOriginalJson, String aPurchaseToken) {
        mOriginalJson = aOriginalJson;
        mPurchaseToken = aPurchaseToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
