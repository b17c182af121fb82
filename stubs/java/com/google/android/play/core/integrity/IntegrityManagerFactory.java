/*
 * Stand-in for Play Integrity's IntegrityManagerFactory (the integrity verdict comes from Google
 * Play on the device and Google's servers, which are not here): makes the app's integrity manager.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
