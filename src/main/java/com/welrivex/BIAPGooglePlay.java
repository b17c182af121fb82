/*
 * Google Play Billing backend for BIAP that reports results through BIAP's listener. initialize
 * builds the BillingClient with this object as purchase listener and connects. Product details
 * fetched by getProductInfo or updateProductsInfo are cached in mSkuMap, and only cached products
 * can be bought or restored through launchBillingFlow. Purchase updates must pass a signature
 * check with the stored key before becoming OK, CANCELED or ERROR statuses, and the current
 * validation service decides which listener callbacks fire. Restoring and consuming turn the
 * library's async queries into blocking calls through SyncFutureTask, then re-report or consume
 * purchases whose JSON productId matches.
 */
package com.welrivex;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BIAPGooglePlay implements BIAPImplementation, PurchasesUpdatedListener {
    private static final int RC_REQUEST = 10001;
    private static final int RC_SIGN_IN = 9001;
    private BillingClient mBillingClient = null;
    /**
     * Logs under BIAP's simple class name, so both classes share one tag.
     */
    private final String TAG = BIAP.class.getSimpleName();
    /**
     * Never reassigned in this class, so every report carries PT_PURCHASE.
     */
    private ePurchaseType mTransType = ePurchaseType.PT_PURCHASE;
    private String mBase64Key;
    /**
     * Captured at construction, so the game activity must already be the Cocos2dx context when
     * iniPurchaseServiceGooglePlay runs. Launching and consuming are skipped while it is null.
     */
    private Cocos2dxActivity mActivity = BIAP.getInstance().getGameActivity();
    /**
     * Maps product ID to details and is filled only by onSkuDetail; launchBillingFlow needs an
     * entry here.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private List<String> mTokensList = new ArrayList<>();
    /**
     * Last setup response code. Any value other than OK makes initialize start a connection, and
     * disconnect and cleanup set it back to this non-OK value.
     */
    private int mBillingResponseCode = 3;
    private Boolean mSetupStarted;

    BIAPGooglePlay(String aBase64Key) {
        mBase64Key = aBase64Key;
        mSetupStarted = true;
    }

    public void initialize() {
        // The client is kept across calls and rebuilt only after a disconnect or cleanup has set
        // it to null.
        if (mBillingClient == null) {
            mBillingClient = BillingClient
                    .newBuilder(BIAP.getInstance().getGameActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // Skipped once setup has succeeded, so calling initialize again does not reconnect a live
        // client.
        if (mBillingResponseCode != OK) {
            startBillingClientConnection();
        }
    }

    private void startBillingClientConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult aBillingResult) {
                mBillingResponseCode = aBillingResult.getResponseCode();
                Log.d(TAG, "onBillingSetupFinished responce: " + aBillingResult.getResponseCode());
                boolean initialized = (mBillingResponseCode == OK);
                // Tells native code whether setup succeeded; isSetupFinished checks the client's
                // live state separately.
                BIAP.initRespond(initialized);
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, " onBillingServiceDisconnected ");
                // Dropping the client makes the next initialize build a fresh one and reconnect.
                // Until then every client-guarded method does nothing.
                mBillingClient = null;
                mBillingResponseCode = 3;
            }
        });
    }

    public void onPurchasesUpdated(final BillingResult aResult, final List<Purchase> aPurchases) {
            int responseCode = aResult.getResponseCode();
            Log.d(TAG, "Purchase finished: response=" + responseCode);
            // A null or empty list is reported with an empty product ID; for a cancel, BIAP's
            // listener swaps in the ID saved by purchaseProduct.
            if (aPurchases == null || aPurchases.isEmpty()) {
                onPurchaseRespond(responseCode, null, "");
            } else {
                do {
                    for (Purchase p : aPurchases) {
                        // Each purchase is reported on its own. One that fails the signature check
                        // is reported as code 999, which matches none of the codes
                        // onPurchaseRespond tests for and so becomes PS_PURCHASE_ERROR.
                        if (p != null && Security.verifyPurchase(
                                mBase64Key, p.getOriginalJson(), p.getSignature())) {
                            String productId = getProductIdFromJsonPurchase(p.getOriginalJson());
                            onPurchaseRespond(responseCode, p, productId);
                        } else {
                            onPurchaseRespond(999, null, "");
                        }
                    }
                } while (false);
            }
            Log.d(TAG, " onBillingServiceDisconnected ");
    }

    public void onPurchaseRespond(int aResponseCode, Purchase aPurchase, String aProductID) {
        eValidationService methodID = BIAP.getInstance().getCurrentValidationService();

        BIAPListener mListener = BIAP.getInstance().getListener();
        ePurchaseStatus status = ePurchaseStatus.PS_PURCHASE_OK;
        String token = "";
        // OK maps to PS_PURCHASE_OK, with the purchase token when a purchase is given;
        // USER_CANCELED maps to PS_PURCHASE_CANCELED; any other code maps to PS_PURCHASE_ERROR.
        if (aResponseCode == BillingResponseCode.OK) {
            status = ePurchaseStatus.PS_PURCHASE_OK;
            if (aPurchase != null) {
                token = aPurchase.getPurchaseToken();
            }
        } else if (aResponseCode == BillingResponseCode.USER_CANCELED) {
            status = ePurchaseStatus.PS_PURCHASE_CANCELED;
        } else {
            status = ePurchaseStatus.PS_PURCHASE_ERROR;
        }
        // An already-owned item is not reported directly. Instead, restorePaymentQueueTransactions
        // re-reports every verified owned purchase as OK.
        if (aResponseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            restorePaymentQueueTransactions();
        } else if (methodID == eValidationService.VS_GCS_SERVER) {
            mListener.onPurchaseRespondWithGCSValidation(aProductID, token, mTransType, status);
            if ((status == ePurchaseStatus.PS_PURCHASE_OK) && (aPurchase != null)) {
                mListener.onPurchaseRespondWithAdditionalInfoValidation(aProductID,
                        aPurchase.getOriginalJson(), aPurchase.getSignature());
            }
        } else {
            mListener.onPurchaseRespond(aProductID, mTransType, status);
        }
    }

    void complain(String aMessage) {
        Log.e(TAG, "**** BIAP Error: " + aMessage);
    }

    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        Log.d(TAG, "onActivityResult(" + aRequestCode + "," + aResultCode + "," + aData);
    }

    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Always false, so BIAP.handleActivityResult reports the result as unhandled.
        return false;
    }

    @Override
    public boolean isSetupFinished() {
        // True only while a client exists and reports CONNECTED, which can differ from the last
        // setup response code.
        return (mBillingClient != null && mBillingClient.getConnectionState() ==
                BillingClient.ConnectionState.CONNECTED);
    }

    @Override
    public void purchaseProduct(String aProductID) {
        launchBillingFlow(aProductID);
    }

    @Override
    public void restoreProduct(String aProductId) {
        // Restoring a single product launches the same purchase flow as buying it.
        launchBillingFlow(aProductId);
    }

    @Override
    public void restoreAllProducts() {
    }

    private void launchBillingFlow(String aProductId) {
        // Does nothing when the client or activity is missing, or when onSkuDetail has not yet
        // cached the product's details, so product info must be fetched first. No response is sent
        // in that case.
        if ((mBillingClient != null) && (mActivity != null)) {
            SkuDetails skuDetails = mSkuMap.get(aProductId);
            if (skuDetails != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, flowParams);
            }
        }
    }

    private Pair<Integer, List<PurchaseHistoryRecord>> queryPurchasesHistorySync() {
        // Pair of response code and list. It stays (0, null) when there is no client, and callers
        // check the list for null.
        Pair<Integer, List<PurchaseHistoryRecord>> result = new Pair<>(0, null);
        if (mBillingClient != null) {
            final Pair<Integer, List<PurchaseHistoryRecord>> defaultResult = result;
            // Wraps the async history query in SyncFutureTask. The callback stores the code and
            // list with setResult and calls countDown, and getResult then hands back that pair, or
            // the default passed to SyncCallable.
            SyncFutureTask<Integer, List<PurchaseHistoryRecord>> syncFutureTask =
                    new SyncFutureTask<>(
                    new SyncCallable<Integer, List<PurchaseHistoryRecord>>(defaultResult) {
                @Override
                public void run() {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                            new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult aResult,
                                                              List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                            int responseCode = aResult.getResponseCode();
                            setResult(responseCode, purchaseHistoryRecordList);
                            countDown();
                        }
                    });
                }
            });
            result = syncFutureTask.getResult();
        }
        return result;
    }

    ////part of restorePaymentQueueTransactions
    private Pair<Integer, List<Purchase>> queryPurchasesSync() {
        // Same blocking pattern as queryPurchasesHistorySync, but for currently owned in-app
        // purchases.
        Pair<Integer, List<Purchase>> result = new Pair<>(0, null);
        if (mBillingClient != null) {
            final Pair<Integer, List<Purchase>> defaultResult = result;
            SyncFutureTask<Integer, List<Purchase>> syncFutureTask = new SyncFutureTask<>(
                    new SyncCallable<Integer, List<Purchase>>(defaultResult) {
                @Override
                public void run() {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult aResult,
                                                             List<Purchase> purchasesList) {
                            int responseCode = aResult.getResponseCode();
                            setResult(responseCode, purchasesList);
                            countDown();
                        }
                    });
                }
            });
            result = syncFutureTask.getResult();
        }
        return result;
    }

    public boolean restorePaymentQueueTransactions() {
            boolean founded = false;
            Pair<Integer, List<Purchase>> result = queryPurchasesSync();
            int responseCode = result.first;
            List<Purchase> purchasesList = result.second;
            // Returns true whenever the query found owned purchases, even if none of them passed
            // the signature check.
            if (responseCode == OK && purchasesList != null && !purchasesList.isEmpty()) {
                founded = true;
                for (Purchase p : purchasesList) {
                    // Unverified purchases are skipped silently rather than reported as errors.
                    if (p == null || !Security.verifyPurchase(
                            mBase64Key, p.getOriginalJson(), p.getSignature())) {
                        continue;
                    }
                    String productId = getProductIdFromJsonPurchase(p.getOriginalJson());
                    BIAPListener mListener = BIAP.getInstance().getListener();
                    eValidationService methodID = BIAP.getInstance().getCurrentValidationService();
                    // Each verified purchase is re-reported as PS_PURCHASE_OK with the same
                    // callback choice as onPurchaseRespond. In VS_GCS_SERVER mode the token, JSON
                    // and signature are all sent.
                    if (methodID == eValidationService.VS_GCS_SERVER) {
                        mListener.onPurchaseRespondWithGCSValidation(productId, p.getPurchaseToken(),
                                mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                        mListener.onPurchaseRespondWithAdditionalInfoValidation(productId,
                                p.getOriginalJson(), p.getSignature());
                    } else {
                        mListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                        Log.d(TAG, "restorePaymentQueueTransactions Purchase successful.");
                    }
                }
            }
            return founded;
    }

    public void getProductInfo(String aProductID) {
        // Cached details are reported at once; otherwise a query is sent and the answer arrives
        // asynchronously through onSkuDetail.
        if (mBillingClient != null) {
            SkuDetails skuDetails = mSkuMap.get(aProductID);
            if (skuDetails == null) {
                querySkuDetail(aProductID);
            } else {
                onSkuDetail(skuDetails);
            }
        }
    }

    public void updateProductsInfo(String[] aProductIds) {
        List<String> productIdsList = new ArrayList<>();
        for (String productID : aProductIds) {
            // Empty IDs are dropped, and no request is sent if none remain.
            if (!productID.isEmpty()) {
                productIdsList.add(productID);
            }
        }
        if (!productIdsList.isEmpty()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);
            requestSkuDetails(params.build());
        }
    }

    private void setSkuDetailsToSkuMap(String aSku, SkuDetails aDetails) {
        // The first details stored for a product are kept; later ones for the same ID do not
        // replace them.
        if (aSku != null && aDetails != null && !mSkuMap.containsKey(aSku)) {
            mSkuMap.put(aSku, aDetails);
        }
    }

    private void querySkuDetail(String aSku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(aSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        requestSkuDetails(params.build());
    }

    private void requestSkuDetails(SkuDetailsParams aParams) {
        if ((mBillingClient != null) && (aParams != null)) {
            mBillingClient.querySkuDetailsAsync(aParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult aResult, List<SkuDetails> skuDetailsList) {
                    Log.d(TAG, " getProductInfo responceCode: " + aResult.getResponseCode());
                    // Failed or empty answers are dropped with only the log line, so the listener
                    // gets no info callback for those products.
                    if (aResult.getResponseCode() == OK && skuDetailsList != null) {
                        if (skuDetailsList.size() > 0) {
                            for (SkuDetails sk : skuDetailsList) {
                                onSkuDetail(sk);
                            }
                        }
                    }
                }
            });
        }
    }

    private void onSkuDetail(SkuDetails aSkuDetails) {
        if (aSkuDetails != null) {
            String productId = aSkuDetails.getSku();
            String currencyCode = aSkuDetails.getPriceCurrencyCode();
            // Micros are scaled to units and formatted with two decimals, then a comma separator
            // from the default locale becomes a dot; e.g. 1990000 micros gives 1.99, formatted as
            // "1,99" in some locales and sent as "1.99".
            String price = String.format(Locale.getDefault(), "%.2f", aSkuDetails.getPriceAmountMicros() * 0.000001f);
            price = price.replace(",", ".");
            // This cache entry is what later lets launchBillingFlow buy this product.
            setSkuDetailsToSkuMap(productId, aSkuDetails);
            BIAP.getInstance().getListener().onPurchaseGetInfo(productId, currencyCode, price,
                    aSkuDetails.getOriginalJson());
        }
    }

    public void setNeedCompleteProductId(final String aProductId) {
        // Completing a product means consuming it, so this and consumeTransaction share one path.
        consumeTransaction(aProductId);
    }

    public void consumeTransaction(final String aProductId) {
        // mTokensList is never filled in this class, so this check passes whenever the client and
        // activity exist.
        if (mBillingClient != null && mTokensList.isEmpty() && mActivity != null) {
            // The lookup and consume steps block on the sync helpers, and the whole sequence runs
            // in one Runnable on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<String> tokensList = getListTokensTransactionsByProductId(aProductId);
                    boolean isConsumed = checkConsumePurchase(tokensList, aProductId);
                    // A successful consume reaches the listener only in VS_GCS_SERVER mode. A
                    // failed or impossible consume is always announced with
                    // onPurchaseConsumeComplete.
                    if (isConsumed) {
                        BIAPListener mListener = BIAP.getInstance().getListener();
                        eValidationService methodID = BIAP.getInstance().getCurrentValidationService();
                        if (methodID == eValidationService.VS_GCS_SERVER) {
                            mListener.onPurchaseConsumeComplete(aProductId);
                        }
                        Log.i(TAG, "consumeTransaction Product consumed: " + aProductId);
                    } else {
                        BIAP.getInstance().getListener().onPurchaseConsumeComplete(aProductId);
                        Log.i(TAG, "consumeTransaction Product not consumed: " + aProductId);
                    }
                }
            });
        }
    }

    private boolean checkConsumePurchase(List<String> aTokensList, String aProductId) {
        boolean isConsumed = false;
        if (aTokensList != null && aProductId != null) {
            // Tokens are tried in order and the loop stops at the first OK response, so at most
            // one matching purchase is consumed per call.
            for (String token : aTokensList) {
                Pair<Integer, String> result = consumePurchaseSync(token, aProductId);
                int responseCode = result.first;
                if (responseCode == OK) {
                    isConsumed = true;
                    break;
                }
            }
        }
        return isConsumed;
    }

    // Part of consumeTransaction
    private List<String> getListTokensTransactionsByProductId(String aProductId) {
        // Stays null if the owned-purchases query fails; checkConsumePurchase treats null as
        // nothing to consume.
        List<String> tokensList = null;
        Pair<Integer, List<Purchase>> result = queryPurchasesSync();
        int responseCode = result.first;
        List<Purchase> purchasesList = result.second;
        if (responseCode == OK && purchasesList != null) {
            tokensList = checkPurchaseTransactions(purchasesList, aProductId);
            // When no owned purchase matches, tokens come from purchase history instead.
            if (tokensList.isEmpty()) {
                Pair<Integer, List<PurchaseHistoryRecord>> result2 = queryPurchasesHistorySync();
                int responseCode2 = result2.first;
                List<PurchaseHistoryRecord> purchaseHistoryRecordList = result2.second;
                if (responseCode2 == OK && purchaseHistoryRecordList != null) {
                    tokensList = checkPurchaseHistoryTransactions(purchaseHistoryRecordList, aProductId);
                }
            }
        }
        return tokensList;
    }

    // Part of consumeTransaction
    private List<String> checkPurchaseTransactions(List<Purchase> aPurchasesList, String aProductId) {
        List<String> resultTokensList = new ArrayList<>();
        for (Purchase p : aPurchasesList) {
            // Matches on the productId field of each purchase's JSON.
            if (isEquelProductId(p.getOriginalJson(), aProductId)) {
                resultTokensList.add(p.getPurchaseToken());
            }
        }
        return resultTokensList;
    }

    // Part of consumeTransaction
    private List<String> checkPurchaseHistoryTransactions(List<PurchaseHistoryRecord> aPurchaseHistoryRecordList,
                                                          String aProductId) {
        List<String> resultTokensList = new ArrayList<>();
        for (PurchaseHistoryRecord p : aPurchaseHistoryRecordList) {
            if (isEquelProductId(p.getOriginalJson(), aProductId)) {
                resultTokensList.add(p.getPurchaseToken());
            }
        }
        return resultTokensList;
    }

    private String getProductIdFromJsonPurchase(String aJsonData) {
        String result = null;
        JSONObject purchaseJson = null;
        try {
            purchaseJson = new JSONObject(aJsonData);
        } catch (JSONException e) {
        }
        // Returns null when the JSON has no productId field; isEquelProductId treats that as no
        // match.
        if (purchaseJson.has("productId")) {
            result = purchaseJson.optString("productId");
        }
        return result;
    }

    private boolean isEquelProductId(String aJsonData, String aProductId) {
        boolean isEquel = false;
        String productId = getProductIdFromJsonPurchase(aJsonData);
        if (productId != null && productId.equals(aProductId)) {
            isEquel = true;
        }
        return isEquel;
    }

    public Pair<Integer, String> consumePurchaseSync(String aPurchaseToken, String aProductId) {
        // Returns code 0 and an empty token when there is no token or no client.
        Pair<Integer, String> result = new Pair<>(0, "");
        if (aPurchaseToken != null && mBillingClient != null) {
            final Pair<Integer, String> defaultResult = result;
            final String fPurchaseToken = aPurchaseToken;
            SyncFutureTask<Integer, String> syncFutureTask =
                    new SyncFutureTask<>(new SyncCallable<Integer, String>(defaultResult) {
                @Override
                public void run() {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(fPurchaseToken)
                            .build();
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult aResult, String purchaseToken) {
                            int responseCode = aResult.getResponseCode();
                            setResult(responseCode, purchaseToken);
                            countDown();
                        }
                    };
                    mBillingClient.consumeAsync(consumeParams, listener);
                }
            });
            result = syncFutureTask.getResult();
        }
        return result;
    }

    @Override
    public void cleanup() {
        // Ending the connection and dropping the client resets state, so initialize builds a new
        // client and connects again.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mBillingResponseCode = 3;
        }
    }
}
