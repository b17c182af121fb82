/*
 * Stand-in for the Facebook SDK's CallbackManager (sign-in services can't be had here): reads the
 * login screen's answer (see LoginManager); a token in it becomes the current access token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public interface CallbackManager {
    /** The request code the login screen is started for a result with. */
    int LOGIN_REQUEST_CODE = 90;
    String EXTRA_TOKEN = "token";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                if (requestCode != LOGIN_REQUEST_CODE) {
                    return false;
                }
                // A cancelled or tokenless answer changes nothing and reports nothing, where the
                // SDK tells the login callback of a cancel or error.
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(EXTRA_TOKEN)));
                }
                return true;
            };
        }
    }
}
