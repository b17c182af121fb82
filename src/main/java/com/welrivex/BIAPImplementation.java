/*
 * Contract for a store backend that BIAP forwards each static call to. Results go back through
 * BIAP's listener rather than return values, except for the three boolean queries.
 */
package com.welrivex;

import android.content.Intent;

public interface BIAPImplementation {

    void onActivityResult(int aRequestCode, int aResultCode, Intent aData);

    boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData);

    void purchaseProduct(String aProductId);

    void restoreProduct(String aProductId);

    void restoreAllProducts();

    boolean restorePaymentQueueTransactions();

    void getProductInfo(String aProductId);

    void consumeTransaction(String aProductId);

    void setNeedCompleteProductId(String aProductId);

    void initialize();

    boolean isSetupFinished();

    void updateProductsInfo(String[] aProductIds);

    void cleanup();
}
