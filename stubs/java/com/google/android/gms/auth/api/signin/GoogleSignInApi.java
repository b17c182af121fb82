/*
 * Stand-in for Google Sign-In's GoogleSignInApi (sign-in services can't be had here): reads the
 * sign-in screen's answer, the account its intent carries (see GoogleSignInClient), with which
 * the app is then signed in, or "sign in required" when it carries none, as when the screen is
 * closed.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ID);
        if (id == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN));
        GoogleSignIn.signInFromScreen();
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
