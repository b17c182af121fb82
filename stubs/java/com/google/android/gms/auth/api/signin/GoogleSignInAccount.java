/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (sign-in services can't be had here): a Google
 * account's id and the id token it gives the game's server.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    public GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
