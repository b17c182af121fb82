/*
 * Stand-in for Google Mobile Ads' AdError (the SDK can't be had here): an error code and its
 * message, as the stand-in's loads report them.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives the message here, while the SDK's getCause gives the underlying AdError.
     */
    public String getCause() {
        return message;
    }
}
