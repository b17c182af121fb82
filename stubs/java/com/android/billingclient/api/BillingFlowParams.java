/*
 * Stand-in for Play Billing's purchase-flow parameters: the billing service can't be had here.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails aSkuDetails) {
            mParams.mSkuDetails = aSkuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
