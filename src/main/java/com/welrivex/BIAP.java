/*
 * Static bridge between native game code and a pluggable billing backend. Native code calls the
 * static methods, which forward to the single BIAPImplementation held by the singleton. They do
 * nothing until iniPurchaseServiceGooglePlay installs one, and initialize must follow to start the
 * store connection. Results come back through mListener, which the backend gets with getListener;
 * each callback is reposted to the main looper before the matching native method runs. The product
 * ID of the latest purchaseProduct call and the chosen validation service sit in static fields
 * shared with that listener and the backend.
 */
package com.welrivex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BIAP {
    private static final BIAP mInstance = new BIAP();
    /**
     * Product ID of the purchase in flight. purchaseProduct sets it and the first purchase
     * response clears it, so a cancel can still be reported with the ID the game asked for.
     */
    private static String mCurrentProjProductID = "";
    /**
     * Set by native code through enableValidationService; the backend reads it to choose which
     * listener callbacks it fires.
     */
    private static eValidationService mCurrentValidationService = eValidationService.VS_NONE;
    /**
     * Null until iniPurchaseServiceGooglePlay runs. Every static forwarder checks it, so calls
     * made earlier are dropped and the boolean ones return false.
     */
    BIAPImplementation mImplemetation = null;

    /**
     * Native entry points. Enum arguments cross as ordinals, so the native side must number
     * ePurchaseType and ePurchaseStatus values in the same order as the Java enums.
     */
    public static native void initRespond(boolean successfulInited);

    public static native void purchaseConsumeComplete(String aProductID);

    public static native void purchaseGetInfo(String aProductID, String aCurrencyCode, String aPrice,
            String aOriginalJson);

    public static native void purchaseRespond(String aProductID, int aType, int aStatus);

    public static native void purchaseRespondWithAdditionalInfoValidation(String aProductID, String aPurchaseData,
            String aPurchaseDataSignature);

    public static native void purchaseRespondWithGCSValidation(String aProductID, String aPurchaseDataStr,
            int aType, int aStatus);

    /**
     * Each callback reposts its work to a Handler on the main looper, so the native methods run on
     * the main thread whichever thread the billing library replied on.
     */
    BIAPListener mListener = new BIAPListener() {
        @Override
        public void onPurchaseRespond(final String aProductID, final ePurchaseType aType,
                                      final ePurchaseStatus aStatus) {
            String productID = aProductID;
            // A cancel reported by onPurchasesUpdated with no purchases carries an empty product
            // ID, so the ID saved by purchaseProduct is used instead; e.g. purchaseProduct("gems")
            // followed by a cancel reports "gems".
            if (aStatus == ePurchaseStatus.PS_PURCHASE_CANCELED) {
                productID = mCurrentProjProductID;
            }
            // Cleared on every response, not only on cancels, so a later cancel cannot reuse a
            // stale ID.
            mCurrentProjProductID = "";
            final String fProductID = productID;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseRespond(fProductID, aType.ordinal(), aStatus.ordinal());
                }
            });
        }
        @Override
        public void onPurchaseRespondWithGCSValidation(final String aProductID,
                final String aPurchaseDataStr, final ePurchaseType aType, final ePurchaseStatus aStatus) {
            String productID = aProductID;
            // Same cancel substitution as onPurchaseRespond.
            if (aStatus == ePurchaseStatus.PS_PURCHASE_CANCELED) {
                productID = mCurrentProjProductID;
            }
            mCurrentProjProductID = "";
            final String fProductID = productID;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseRespondWithGCSValidation(fProductID, aPurchaseDataStr, aType.ordinal(), aStatus.ordinal());
                }
            });
        }
        @Override
        public void onPurchaseRespondWithAdditionalInfoValidation(final String fproductID,
                                                                  final String fpurchaseData, final String fpurchaseDataSignature) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseRespondWithAdditionalInfoValidation(fproductID, fpurchaseData, fpurchaseDataSignature);
                }
            });
        }
        @Override
        public void onPurchaseConsumeComplete(final String aProductID) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseConsumeComplete(aProductID);
                }
            });
        }
        @Override
        public void onPurchaseGetInfo(final String aProductID, final String aCurrencyCode,
                final String aPrice, final String aOriginalJson) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseGetInfo(aProductID, aCurrencyCode, aPrice, aOriginalJson);
                }
            });
        }
    };

    public static BIAP getInstance() {
        return mInstance;
    }

    public BIAPListener getListener() {
        return mListener;
    }

    public eValidationService getCurrentValidationService() {
        return mCurrentValidationService;
    }

    public Cocos2dxActivity getGameActivity() {
        // Relies on the context registered by Cocos2dxActivity being that activity; the cast
        // throws otherwise.
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public static void enableValidationService(int aMethod) {
        Log.w("BAIP", "BIAP enableValidationService JAVA");
        // aMethod is taken as an ordinal into eValidationService; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        mCurrentValidationService = eValidationService.values()[aMethod];
    }
    public static boolean isInited() {
        boolean inited = false;
        // Reports false until a backend exists and reports that its setup has finished.
        if (mInstance.mImplemetation != null) {
            inited = mInstance.mImplemetation.isSetupFinished();
        }
        return inited;
    }

    ///Google Play
    public static void iniPurchaseServiceGooglePlay(String aBase64Key) {
        // Replaces any earlier backend without calling its cleanup. Connecting is a separate step
        // done by initialize.
        mInstance.mImplemetation = new BIAPGooglePlay(aBase64Key);
    }

    public static void purchaseProduct(String aProductID) {
        if (mInstance.mImplemetation != null) {
            // Stored before forwarding so the listener can name the product if the store reports a
            // cancel.
            mCurrentProjProductID = aProductID;
            mInstance.mImplemetation.purchaseProduct(aProductID);
        }
    }
    public static void restoreProduct(String aProductId) {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.restoreProduct(aProductId);
        }
    }
    public static void restoreAllProducts() {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.restoreAllProducts();
        }
    }
    public static boolean restorePaymentQueueTransactions() {
        boolean restored = false;
        if (mInstance.mImplemetation != null) {
            restored = mInstance.mImplemetation.restorePaymentQueueTransactions();
        }
        return restored;
    }
    public static void getPurchaseInfo(String aProductID) {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.getProductInfo(aProductID);
        }
    }
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isOnActivityResultHandled = false;
        if (mInstance.mImplemetation != null) {
            isOnActivityResultHandled = mInstance.mImplemetation.handleActivityResult(requestCode, resultCode, data);
        }
        return isOnActivityResultHandled;
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("BIAP", "BIAP onActivityResult");
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void consumeTransaction(String aProductID) {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.consumeTransaction(aProductID);
        }
    }

    public static void setNeedCompleteProductId(String aProductId) {
        Log.d("BIAP", "BIAP::setNeedCompleteProductId aProductId=" + aProductId);
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.setNeedCompleteProductId(aProductId);
        }
    }

    /**
     * Ends the connection but keeps the backend object, so initialize can reconnect it later.
     */
    public static void destroyBIAP() {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.cleanup();
        }
    }

    public static void updateProductsInfo(String[] productIds) {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.updateProductsInfo(productIds);
        }
    }
    
    /**
     * Must follow iniPurchaseServiceGooglePlay; the outcome reaches native code through
     * initRespond.
     */
    public static void initialize() {
        if (mInstance.mImplemetation != null) {
            mInstance.mImplemetation.initialize();
        }
    }
}
