/*
 * Stand-in for Google Sign-In's GoogleSignInClient (sign-in services can't be had here). The
 * sign-in screen is not here either: the intent that starts it carries the device's account, the
 * one that screen would answer with. Silent sign-in answers later with the signed-in account or
 * fails with "sign in required"; sign-out and revoking access sign the app out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String EXTRA_ID = "id";
    static final String EXTRA_ID_TOKEN = "idToken";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("google.sign-in.SCREEN");
        GoogleSignInAccount account = GoogleSignIn.deviceAccount(context);
        if (account != null) {
            intent.putExtra(EXTRA_ID, account.getId()).putExtra(EXTRA_ID_TOKEN, account.getIdToken());
        }
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account == null) {
                throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
            }
            return account;
        });
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(context, false);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }
}
