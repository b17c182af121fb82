/*
 * Stand-in for Play Billing's client: the billing service can't be had here. It answers unpaid:
 * it connects, gives the details of the products a run hands to setProducts, holds no purchase
 * unless a test hands one to setPurchases, and a billing flow ends USER_CANCELED unless a test sets
 * another result. Listeners are answered at once, on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
    }

    /**
     * This state is shared by every client and stays across runs until a set call replaces it;
     * Play Billing keeps it on its servers.
     */
    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> sHistory = new ArrayList<>();
    private static int sFlowResult = BillingResponseCode.USER_CANCELED;

    private final PurchasesUpdatedListener mListener;
    private int mConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener aListener) {
        mListener = aListener;
    }

    /** The store's products, as the run lists them. */
    public static void setProducts(SkuDetails... aProducts) {
        sProducts.clear();
        for (SkuDetails details : aProducts) {
            sProducts.put(details.getSku(), details);
        }
    }

    /** A test's own purchases for the store to hold; they start its purchase history. */
    public static void setPurchases(Purchase... aPurchases) {
        sPurchases.clear();
        sHistory.clear();
        for (Purchase purchase : aPurchases) {
            sPurchases.add(purchase);
            sHistory.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getPurchaseToken()));
        }
    }

    /** A test's own result for the billing flows that follow; OK hands on the held purchases of the product. */
    public static void setFlowResult(int aResponseCode) {
        sFlowResult = aResponseCode;
    }

    public static Builder newBuilder(Context aContext) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener aListener) {
            mListener = aListener;
            return this;
        }

        /** Nothing is ever pending here. */
        public Builder enablePendingPurchases() {
            // build works without this call here, while Play Billing's build throws unless pending
            // purchases were enabled.
            return this;
        }

        /**
         * There is no listener check here; Play Billing's build throws IllegalArgumentException
         * when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Always connects with OK and never calls onBillingServiceDisconnected, while Play Billing can
     * fail or drop the connection.
     */
    public void startConnection(BillingClientStateListener aListener) {
        mConnectionState = ConnectionState.CONNECTED;
        aListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        mConnectionState = ConnectionState.DISCONNECTED;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public BillingResult launchBillingFlow(Activity aActivity, BillingFlowParams aParams) {
        // The same code is returned and handed to the listener at once. Play Billing returns
        // whether the flow started and reports the purchase outcome later through the listener.
        BillingResult result = new BillingResult(sFlowResult);
        List<Purchase> purchases = null;
        if (sFlowResult == BillingResponseCode.OK) {
            purchases = new ArrayList<>();
            for (Purchase purchase : sPurchases) {
                if (purchase.mProductId.equals(aParams.mSkuDetails.getSku())) {
                    purchases.add(purchase);
                }
            }
        }
        mListener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void querySkuDetailsAsync(SkuDetailsParams aParams, SkuDetailsResponseListener aListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : aParams.mSkusList) {
            if (sProducts.containsKey(sku)) {
                found.add(sProducts.get(sku));
            }
        }
        aListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * The type is ignored and every held purchase is answered, while Play Billing lists only
     * purchases of that type.
     */
    public void queryPurchasesAsync(String aSkuType, PurchasesResponseListener aListener) {
        aListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(sPurchases));
    }

    public void queryPurchaseHistoryAsync(String aSkuType, PurchaseHistoryResponseListener aListener) {
        aListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(sHistory));
    }

    /** Consuming drops the held purchase with the token; its history record stays. */
    public void consumeAsync(ConsumeParams aParams, ConsumeResponseListener aListener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : sPurchases) {
            if (purchase.getPurchaseToken().equals(aParams.mPurchaseToken)) {
                sPurchases.remove(purchase);
                responseCode = BillingResponseCode.OK;
                break;
            }
        }
        aListener.onConsumeResponse(new BillingResult(responseCode), aParams.mPurchaseToken);
    }
}
