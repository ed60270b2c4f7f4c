// Part of the Firebase Auth stand-in: reads unsigned JWTs (header.payload.) such as the ID tokens
// GoogleSignIn hands out.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class IdTokens {
    private IdTokens() {
    }

    /** The payload of a JWT, or null when the token is not one. */
    static JSONObject payload(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
