/*
 * Stand-in for Google Identity Services' GetSignInIntentRequest (sign-in services can't be had
 * here): a request for the sign-in screen; the stand-in client needs nothing from it.
 */
package com.google.android.gms.auth.api.identity;

public class GetSignInIntentRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public GetSignInIntentRequest build() {
            return new GetSignInIntentRequest();
        }
    }
}
