/*
 * Stand-in for Google Identity Services' SignInClient (sign-in services can't be had here). It
 * signs in with the device's Google account of the Google Sign-In stand-in (none until a test's
 * own GoogleSignIn.addAccount): the sign-in screen is not here, so its pending intent carries that
 * account, the answer the screen would give, and getSignInCredentialFromIntent reads it back.
 * One-tap sign-in fails at once when the device has no account.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {
    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    private Intent signInScreen() {
        return GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
    }

    private PendingIntent pendingSignInScreen() {
        return PendingIntent.getActivity(activity, 0, signInScreen(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(signInScreen());
            if (!result.isSuccess()) {
                throw new ApiException(result.getStatus());
            }
            return new BeginSignInResult(pendingSignInScreen());
        });
    }

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, this::pendingSignInScreen);
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (!result.isSuccess()) {
            throw new ApiException(result.getStatus());
        }
        return new SignInCredential(result.getSignInAccount().getIdToken());
    }
}
