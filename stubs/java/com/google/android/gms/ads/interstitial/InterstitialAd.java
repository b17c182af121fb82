/*
 * Stand-in for Google Mobile Ads' InterstitialAd (the SDK can't be had here): load gives an ad on
 * the main thread for a non-empty ad unit id (a failure otherwise); show runs the content
 * callbacks in order: shown, impression, dismissed.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
        responseInfo = new ResponseInfo();
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        Log.d("MobileAds", "interstitial load " + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId != null && !adUnitId.isEmpty())
                    loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
                else
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "no ad unit id"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The listener is dropped, so no paid event is ever reported, unlike the SDK.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity) {
        Log.d("MobileAds", "interstitial show " + adUnitId);
        FullScreenContentCallback content = callback != null ? callback : new FullScreenContentCallback() {};
        // All three run at once inside show; with the SDK, dismissed comes only when the user
        // closes the ad.
        content.onAdShowedFullScreenContent();
        content.onAdImpression();
        content.onAdDismissedFullScreenContent();
    }
}
