/*
 * Stand-in for Play Billing's product-details listener: the billing service can't be had here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult aResult, List<SkuDetails> aDetails);
}
