/*
 * Stand-in for Google Mobile Ads' AdListener (the SDK can't be had here): the banner events an
 * AdView reports; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
}
