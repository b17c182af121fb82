/*
 * Stand-in for Google Mobile Ads' LoadAdError (the SDK can't be had here): the error a failed
 * load reports.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
