/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (the SDK can't be had here): the
 * events of a shown full-screen ad; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdShowedFullScreenContent() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdImpression() {}
}
