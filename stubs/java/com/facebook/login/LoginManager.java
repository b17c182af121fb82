/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in services can't be had here). The device
 * has no Facebook account until a test's own call adds one (addAccount, kept in the app's
 * preferences). The login screen is not here either: logging in starts it for a result with an
 * intent that carries the account's token, the answer that screen would give; CallbackManager
 * reads it.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.CallbackManager;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public static void addAccount(Context context, String token) {
        preferences(context).edit().putString(CallbackManager.EXTRA_TOKEN, token).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
    }

    /**
     * The permissions are never read, unlike the SDK, whose login screen asks the user for exactly
     * these read permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("facebook.login.SCREEN");
        String token = preferences(activity).getString(CallbackManager.EXTRA_TOKEN, null);
        if (token != null) {
            intent.putExtra(CallbackManager.EXTRA_TOKEN, token);
        }
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }
}
