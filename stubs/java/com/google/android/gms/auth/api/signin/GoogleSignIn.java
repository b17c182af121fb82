/*
 * Stand-in for Google Sign-In's GoogleSignIn (sign-in services can't be had here). The device has
 * no Google account until a test's own call adds one (addAccount, which also signs the app in with
 * it); the account and whether the app is signed in are kept in the app's preferences. The
 * sign-in screen's successful answer signs the app in as well. Any signed-in account holds every
 * scope.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    // the app's context, from the clients, where the sign-in screen's answer signs the app in
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static void addAccount(Context context, GoogleSignInAccount account) {
        prefs(context).edit()
                .putString(GoogleSignInClient.EXTRA_ID, account.getId())
                .putString(GoogleSignInClient.EXTRA_ID_TOKEN, account.getIdToken())
                .apply();
        setSignedIn(context, true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    static GoogleSignInAccount deviceAccount(Context context) {
        String id = prefs(context).getString(GoogleSignInClient.EXTRA_ID, null);
        return id == null ? null : new GoogleSignInAccount(id, prefs(context).getString(GoogleSignInClient.EXTRA_ID_TOKEN, null));
    }

    static void setSignedIn(Context context, boolean signedIn) {
        prefs(context).edit().putBoolean("signedIn", signedIn).apply();
    }

    static void signInFromScreen() {
        setSignedIn(appContext, true);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return prefs(context).getBoolean("signedIn", false) ? deviceAccount(context) : null;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            return Tasks.forResult(result.getSignInAccount());
        }
        return Tasks.forException(new ApiException(result.getStatus()));
    }
}
