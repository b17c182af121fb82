/*
 * Stand-in for Google Mobile Ads' AdapterStatus (the SDK can't be had here): a mediation
 * adapter's state after initialization.
 */
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { NOT_READY, READY }

    private final State state;

    public AdapterStatus(State state) {
        this.state = state;
    }

    public State getInitializationState() {
        return state;
    }
}
