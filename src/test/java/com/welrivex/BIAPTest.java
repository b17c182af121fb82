/*
 * Robolectric tests of BIAP's entry points against BillingClient's staged products, held purchases
 * and purchase-flow result. ShadowBIAP records each callback as a text line, and calls() idles the
 * main looper before draining them. Purchases are signed with an RSA key pair made once for the
 * run, whose public half is handed to BIAP, and forged purchases pair one purchase's JSON with
 * another's signature. Every test starts with validation off, both products listed, no held
 * purchases and a canceled flow.
 */
package com.welrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * The purchase jobs from the entry points the game's C++ side calls, with its callbacks captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BIAPTest.ShadowBIAP.class)
public class BIAPTest {
    /**
     * price_amount_micros divided by 1,000,000 gives the reported price: 1990000 becomes "1.99"
     * and 990000 becomes "0.99".
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":1990000}";
    private static final String COINS = "{\"productId\":\"coins\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}";
    /** The test's own key pair: only its signatures may pass. */
    private static KeyPair sKeys;
    /**
     * Base64 of the public key's standard X.509 encoding, the form handed to BIAP and
     * Security.verifyPurchase.
     */
    private String mPublicKey;

    @Implements(BIAP.class)
    public static class ShadowBIAP {
        /**
         * Static and shared by every test; setUp and calls() clear it.
         */
        static final List<String> sCalls = new ArrayList<>();

        @Implementation
        protected static void initRespond(boolean aInited) {
            sCalls.add("initRespond " + aInited);
        }

        @Implementation
        protected static void purchaseGetInfo(String aId, String aCurrency, String aPrice, String aJson) {
            sCalls.add("info " + aId + " " + aCurrency + " " + aPrice + " " + aJson);
        }

        @Implementation
        protected static void purchaseRespond(String aId, int aType, int aStatus) {
            sCalls.add("respond " + aId + " " + aType + " " + aStatus);
        }

        @Implementation
        protected static void purchaseRespondWithGCSValidation(String aId, String aToken, int aType, int aStatus) {
            sCalls.add("gcs " + aId + " " + aToken + " " + aType + " " + aStatus);
        }

        @Implementation
        protected static void purchaseRespondWithAdditionalInfoValidation(String aId, String aJson, String aSignature) {
            sCalls.add("additional " + aId + " " + aJson + " " + aSignature);
        }

        @Implementation
        protected static void purchaseConsumeComplete(String aId) {
            sCalls.add("consumed " + aId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The pair is generated once and kept in the static field, because RSA key generation is
        // slow.
        if (sKeys == null) {
            sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        mPublicKey = Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());
        Robolectric.buildActivity(AppActivity.class).setup();
        BillingClient.setProducts(new SkuDetails(GEMS), new SkuDetails(COINS));
        BillingClient.setPurchases();
        BillingClient.setFlowResult(BillingResponseCode.USER_CANCELED);
        BIAP.enableValidationService(eValidationService.VS_NONE.ordinal());
        BIAP.iniPurchaseServiceGooglePlay(mPublicKey);
        BIAP.initialize();
        // Drops the callbacks setUp itself caused, such as the first initRespond.
        ShadowBIAP.sCalls.clear();
    }

    private static List<String> calls() {
        // Idling first lets posted callbacks land. Copying then clearing means each call returns
        // only what arrived since the previous one.
        ShadowLooper.idleMainLooper();
        List<String> calls = new ArrayList<>(ShadowBIAP.sCalls);
        ShadowBIAP.sCalls.clear();
        return calls;
    }

    /** A purchase of the product, signed with the test's own key. */
    private static Purchase purchase(String aProductId) throws Exception {
        // The token is "token-" plus the product id, as the GCS validation line expects.
        String json = "{\"productId\":\"" + aProductId + "\",\"purchaseToken\":\"token-" + aProductId + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sKeys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** A purchase of the product carrying another purchase's signature. */
    private static Purchase forged(String aProductId) throws Exception {
        // The signature is genuine but made over the "other" JSON, so it fails against this
        // purchase's JSON.
        return new Purchase(purchase(aProductId).getOriginalJson(), purchase("other").getSignature());
    }

    @Test
    public void setUpConnectsAndReconnectsAfterDestroy() {
        assertTrue(BIAP.isInited());
        BIAP.destroyBIAP();
        assertFalse(BIAP.isInited());
        BIAP.initialize();
        assertTrue(BIAP.isInited());
        // Only the reconnect's initRespond appears, because setUp cleared its own.
        assertEquals(List.of("initRespond true"), calls());
    }

    @Test
    public void productInfoIsReportedForEachProduct() {
        BIAP.getPurchaseInfo("gems");
        // The empty id is skipped, and each product is reported once per request in the order
        // asked.
        BIAP.updateProductsInfo(new String[] {"", "coins", "gems"});
        assertEquals(List.of("info gems EUR 1.99 " + GEMS, "info coins USD 0.99 " + COINS,
                "info gems EUR 1.99 " + GEMS), calls());
    }

    @Test
    public void canceledPurchaseIsReportedWithTheRememberedId() {
        BIAP.getPurchaseInfo("gems");
        calls();
        BIAP.purchaseProduct("gems");
        // Asking for the product's info first lets the cancel be reported with its id: type 0,
        // status 1.
        assertEquals(List.of("respond gems 0 1"), calls());
    }

    @Test
    public void purchaseIsOkOnlyWithAGoodSignature() throws Exception {
        BIAP.getPurchaseInfo("gems");
        calls();
        BillingClient.setFlowResult(BillingResponseCode.OK);
        BillingClient.setPurchases(purchase("gems"));
        BIAP.purchaseProduct("gems");
        BillingClient.setPurchases(forged("gems"));
        BIAP.purchaseProduct("gems");
        // A good signature reports status 0 with the id. A forged one reports status 2 with an
        // empty id, hence the two spaces.
        assertEquals(List.of("respond gems 0 0", "respond  0 2"), calls());
    }

    @Test
    public void gcsValidationCarriesTokenJsonAndSignature() throws Exception {
        BIAP.enableValidationService(eValidationService.VS_GCS_SERVER.ordinal());
        BIAP.getPurchaseInfo("gems");
        calls();
        Purchase gems = purchase("gems");
        BillingClient.setFlowResult(BillingResponseCode.OK);
        BillingClient.setPurchases(gems);
        BIAP.purchaseProduct("gems");
        // With GCS validation the token line comes first, then the purchase JSON and signature for
        // further checking.
        assertEquals(List.of("gcs gems token-gems 0 0",
                "additional gems " + gems.getOriginalJson() + " " + gems.getSignature()), calls());
    }

    @Test
    public void itemAlreadyOwnedIsRestored() throws Exception {
        BIAP.getPurchaseInfo("gems");
        calls();
        BillingClient.setFlowResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        BillingClient.setPurchases(purchase("gems"));
        BIAP.purchaseProduct("gems");
        // ITEM_ALREADY_OWNED with the purchase held ends the same as a successful flow.
        assertEquals(List.of("respond gems 0 0"), calls());
    }

    @Test
    public void restoreReportsEachHeldVerifiedPurchase() throws Exception {
        // With nothing held restore answers false. With a good and a forged purchase it answers
        // true and reports only the good one.
        assertFalse(BIAP.restorePaymentQueueTransactions());
        BillingClient.setPurchases(purchase("gems"), forged("coins"));
        assertTrue(BIAP.restorePaymentQueueTransactions());
        assertEquals(List.of("respond gems 0 0"), calls());
    }

    @Test
    public void consumeDropsTheHeldPurchase() throws Exception {
        BIAP.enableValidationService(eValidationService.VS_GCS_SERVER.ordinal());
        BillingClient.setPurchases(purchase("gems"));
        // Consuming removes the held purchase, so the following restore finds nothing.
        BIAP.consumeTransaction("gems");
        assertFalse(BIAP.restorePaymentQueueTransactions());
        // Nothing left to consume: the completion is reported all the same.
        BIAP.setNeedCompleteProductId("gems");
        assertEquals(List.of("consumed gems", "consumed gems"), calls());
    }

    @Test
    public void signatureCheckPassesOnlyTheOwnKeysSignature() throws Exception {
        Purchase gems = purchase("gems");
        // Only the test's own key passes. An empty key, a Base64 string that is not an encoded
        // key, or an empty signature all fail.
        assertTrue(Security.verifyPurchase(mPublicKey, gems.getOriginalJson(), gems.getSignature()));
        assertFalse(Security.verifyPurchase("", gems.getOriginalJson(), gems.getSignature()));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", gems.getOriginalJson(), gems.getSignature()));
        assertFalse(Security.verifyPurchase(mPublicKey, gems.getOriginalJson(), ""));
    }
}
