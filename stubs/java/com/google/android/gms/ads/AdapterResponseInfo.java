/*
 * Stand-in for Google Mobile Ads' AdapterResponseInfo (the SDK can't be had here): one adapter's
 * answer to a load; the stand-in's ads come from the AdMob network itself, with no error.
 */
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceId;
    private final String credentials;

    public AdapterResponseInfo(String adSourceId, String credentials) {
        this.adSourceId = adSourceId;
        this.credentials = credentials;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public AdError getAdError() {
        return null;
    }

    public String getCredentials() {
        return credentials;
    }
}
