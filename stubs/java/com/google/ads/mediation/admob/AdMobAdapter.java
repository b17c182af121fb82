/*
 * Stand-in for Google Mobile Ads' AdMob adapter class (the SDK can't be had here): only its class
 * is used, as the key of an AdRequest's network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
