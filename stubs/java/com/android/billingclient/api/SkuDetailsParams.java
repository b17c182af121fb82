/*
 * Stand-in for Play Billing's product-details query: the billing service can't be had here.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> mSkusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> aSkusList) {
            mParams.mSkusList = aSkusList;
            return this;
        }

        /** Only in-app products are sold here. */
        public Builder setType(String aSkuType) {
            // The type is dropped, unlike Play Billing's builder, which keeps it for the query.
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
