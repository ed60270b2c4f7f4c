// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth): the custom claims of an ID token.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetTokenResult {
    private final Map<String, Object> claims;

    public GetTokenResult(Map<String, Object> claims) {
        this.claims = Collections.unmodifiableMap(new HashMap<>(claims));
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
