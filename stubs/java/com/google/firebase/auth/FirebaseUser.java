// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth): the signed-in user. The uid
// is derived from the account (phone number or Google account), so it is stable across sign-ins.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String phoneNumber;

    FirebaseUser(String uid, String email, String phoneNumber) {
        this.uid = uid;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** A fresh token carrying the custom claims set through FirebaseAuth.setCustomUserClaims (none until then). */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> claims = FirebaseAuth.customClaimsOf(uid);
        Map<String, Object> payload = new HashMap<>(claims);
        payload.put("sub", uid);
        payload.put("iat", System.currentTimeMillis() / 1000);
        if (email != null) payload.put("email", email);
        if (phoneNumber != null) payload.put("phone_number", phoneNumber);
        return Tasks.forResult(new GetTokenResult(IdTokens.mint(payload), claims));
    }

    /** 28 lowercase letters and digits, the same for the same provider and account. */
    static String uidFor(String provider, String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((provider + ":" + account).getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(36).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
