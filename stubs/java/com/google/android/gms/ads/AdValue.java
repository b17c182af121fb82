/*
 * Stand-in for Google Mobile Ads' AdValue (the SDK can't be had here): the value of a paid event.
 * The stand-in's ads report no paid events, so it is never made.
 */
package com.google.android.gms.ads;

/**
 * Every getter gives a fixed 0 or null, unlike the SDK's AdValue, which carries the paid event's
 * value.
 */
public class AdValue {
    public long getValueMicros() {
        return 0;
    }

    public String getCurrencyCode() {
        return null;
    }

    public int getPrecisionType() {
        return 0;
    }
}
