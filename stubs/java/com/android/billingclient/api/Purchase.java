/*
 * Stand-in for Play Billing's purchase: the billing service can't be had here. Only a test makes
 * one, from the purchase's JSON (productId, purchaseToken) and the signature it makes of it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mPurchaseToken;
    final String mProductId;

    public Purchase(String aOriginalJson, String aSignature) throws JSONException {
        JSONObject json = new JSONObject(aOriginalJson);
        mOriginalJson = aOriginalJson;
        mSignature = aSignature;
        // Here getString throws JSONException for a missing purchaseToken or productId; Play
        // Billing's Purchase reads its keys leniently and does not.
        mPurchaseToken = json.getString("purchaseToken");
        mProductId = json.getString("productId");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
