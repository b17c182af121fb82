/*
 * Stand-in for Google Mobile Ads' AdView (the SDK can't be had here): a plain view; loadAd reports
 * loaded on the main thread when an ad unit id is set (failed otherwise), a click opens and closes
 * the ad, and pause/resume are logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdListener adListener = new AdListener() {};
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d(MobileAds.TAG, "banner load " + adUnitId + " " + adSize + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without an ad unit id this is a load failure with code 1, while the SDK's loadAd
                // throws IllegalStateException when ad size or ad unit id is unset.
                if (adUnitId != null && !adUnitId.isEmpty())
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(new LoadAdError(1, "no ad unit id"));
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        adListener.onAdOpened();
        adListener.onAdClosed();
        return true;
    }

    public void pause() {
        Log.d(MobileAds.TAG, "banner pause " + adUnitId);
    }

    public void resume() {
        Log.d(MobileAds.TAG, "banner resume " + adUnitId);
    }
}
