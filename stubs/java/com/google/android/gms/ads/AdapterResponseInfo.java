/*
 * Stand-in for Google Mobile Ads' AdapterResponseInfo (the SDK can't be had here): one mediation
 * adapter's answer to a load. The stand-in's loads have none (see ResponseInfo), so it is never
 * made.
 */
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    public String getAdSourceId() {
        return null;
    }

    public AdError getAdError() {
        return null;
    }

    public String getCredentials() {
        return null;
    }
}
