/*
 * Stand-in for Google Mobile Ads' MobileAds (the SDK can't be had here): initialization completes
 * on the main thread with no mediation adapters, and the request configuration is logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    static final String TAG = "MobileAds";

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus(Collections.<String, AdapterStatus>emptyMap()));
            }
        });
    }

    /**
     * Returns a String here, while the SDK's getVersion returns a VersionInfo.
     */
    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Only logs, so the test device ids change nothing, unlike the SDK, which applies them to
     * later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.d(TAG, "setRequestConfiguration " + configuration);
    }
}
