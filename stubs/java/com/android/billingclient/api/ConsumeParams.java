/*
 * Stand-in for Play Billing's consume parameters: the billing service can't be had here.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String aPurchaseToken) {
            mParams.mPurchaseToken = aPurchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
