// Stand-in for com.google.firebase.auth.GoogleAuthCredential (firebase-auth): a Google ID token
// (a JWT, as GoogleSignIn hands out) whose "sub"/"email" claims name the account.
package com.google.firebase.auth;

import org.json.JSONObject;

public class GoogleAuthCredential extends AuthCredential {
    private final String idToken;
    private final String accessToken;

    GoogleAuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    FirebaseUser resolveUser() throws FirebaseAuthException {
        // Claims are read unverified and accessToken is unused, so a credential with only an
        // access token fails; the real service verifies tokens and accepts either.
        JSONObject claims = IdTokens.payload(idToken);
        String sub = claims == null ? null : claims.optString("sub", null);
        String email = claims == null ? null : claims.optString("email", null);
        if (sub == null && email == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired.");
        }
        return new FirebaseUser(FirebaseUser.uidFor("google.com", sub != null ? sub : email),
                email);
    }
}
