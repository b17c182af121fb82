/*
 * Stand-in for Google Identity Services' Identity (sign-in services can't be had here): hands out
 * the sign-in client.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
