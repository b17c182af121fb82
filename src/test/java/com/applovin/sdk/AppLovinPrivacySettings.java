/*
 * Records in a static field the last consent passed to setHasUserConsent; hasUserConsent reads a
 * never-set (null) field as no consent.
 */
package com.applovin.sdk;

import android.content.Context;

// The consent that AdMob last passed on to the mediated SDK.
public class AppLovinPrivacySettings {
    public static Boolean consent;

    public static void setHasUserConsent(boolean hasConsent, Context context) {
        consent = hasConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(consent);
    }
}
