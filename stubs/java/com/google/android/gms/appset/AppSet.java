/*
 * Stand-in for Google Play services' AppSet (the app set id comes from Play services on the
 * device, which is not here): the entry point to the app set id client.
 */
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context);
    }
}
