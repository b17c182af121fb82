/*
 * A single stateless static check. Every failure, whether empty input, a malformed key, bad
 * base64, a crypto error or a mismatched signature, logs under one tag and returns false. Callers
 * therefore only ever see a boolean, never an exception.
 */
package com.welrivex;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key.
 */
public class Security {
    private static final String TAG = "BIAP";

    /**
     * True only when aSignature (base64) is an SHA1withRSA signature of aSignedData made with the
     * private half of aBase64PublicKey (base64 X.509); a missing part or a bad key fails.
     */
    public static boolean verifyPurchase(String aBase64PublicKey, String aSignedData, String aSignature) {
        // TextUtils.isEmpty treats null and zero length alike, so a null argument never reaches
        // decode or getBytes.
        if (TextUtils.isEmpty(aBase64PublicKey) || TextUtils.isEmpty(aSignedData)
                || TextUtils.isEmpty(aSignature)) {
            Log.e(TAG, "verifyPurchase: key, data or signature missing");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(aBase64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // These bytes must match the ones that were signed. UTF-8 is fixed so the result does
            // not depend on the device's default charset.
            verifier.update(aSignedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(aSignature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "verifyPurchase failed: " + e);
            return false;
        }
    }
}
