/*
 * Callbacks a billing backend uses to report purchase, restore, consume and product-info results.
 * BIAP's implementation reposts each one to the main thread and passes it to native code.
 */
package com.welrivex;

public interface BIAPListener {

    void onPurchaseRespond(String aProductID, ePurchaseType aType, ePurchaseStatus aStatus);

    void onPurchaseRespondWithGCSValidation(String aProductID, String aPurchaseDataStr,
            ePurchaseType aType, ePurchaseStatus aStatus);

    void onPurchaseRespondWithAdditionalInfoValidation(String fproductID,
            String fpurchaseData, String fpurchaseDataSignature);

    void onPurchaseConsumeComplete(String aProductID);

    void onPurchaseGetInfo(String aProductID, String aCurrencyCode, String aPrice,
            String aOriginalJson);
}
