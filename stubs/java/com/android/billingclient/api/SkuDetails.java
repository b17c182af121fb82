/*
 * Stand-in for Play Billing's product details: the billing service can't be had here. Made from a
 * product's JSON (productId, price_currency_code, price_amount_micros) that a run lists.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mJson;

    public SkuDetails(String aOriginalJson) throws JSONException {
        mOriginalJson = aOriginalJson;
        mJson = new JSONObject(aOriginalJson);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
