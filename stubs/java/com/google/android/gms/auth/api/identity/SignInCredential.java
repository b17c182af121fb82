/*
 * Stand-in for Google Identity Services' SignInCredential (sign-in services can't be had here):
 * the Google id token a sign-in gives.
 */
package com.google.android.gms.auth.api.identity;

public class SignInCredential {
    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
