/*
 * Stand-in for Google Mobile Ads' RewardedAd (the SDK can't be had here): load gives an ad with a
 * reward of 1 "reward" on the main thread for a non-empty ad unit id (a failure otherwise); show
 * runs the callbacks in order: shown, impression, the ad's reward, dismissed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final RewardItem rewardItem = new RewardItem(1, "reward");
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        responseInfo = new ResponseInfo();
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        Log.d("MobileAds", "rewarded load " + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId != null && !adUnitId.isEmpty())
                    loadCallback.onAdLoaded(new RewardedAd(adUnitId));
                else
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "no ad unit id"));
            }
        });
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The listener is dropped, so no paid event is ever reported, unlike the SDK.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        Log.d("MobileAds", "rewarded " + adUnitId + " verification " + options);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Every callback runs at once and the reward is always given, while with the SDK the reward
     * needs enough watching and dismissed waits for the user.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Log.d("MobileAds", "rewarded show " + adUnitId);
        FullScreenContentCallback content = callback != null ? callback : new FullScreenContentCallback() {};
        content.onAdShowedFullScreenContent();
        content.onAdImpression();
        rewardListener.onUserEarnedReward(rewardItem);
        content.onAdDismissedFullScreenContent();
    }
}
