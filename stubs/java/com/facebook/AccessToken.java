/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in services can't be had here): the token a
 * login gives; setting the current one tells each AccessTokenTracker.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers hear of every set, even of an unchanged token; the Facebook SDK tells them only
        // of a change.
        AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
    }
}
