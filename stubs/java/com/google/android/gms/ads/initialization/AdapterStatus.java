/*
 * Stand-in for Google Mobile Ads' AdapterStatus (the SDK can't be had here): a mediation
 * adapter's state after initialization. The stand-in has no mediation adapters, so none is made.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { READY }

    State getInitializationState();
}
