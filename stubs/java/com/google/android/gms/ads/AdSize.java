/*
 * Stand-in for Google Mobile Ads' AdSize (the SDK can't be had here): the banner size constant
 * the project uses.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
