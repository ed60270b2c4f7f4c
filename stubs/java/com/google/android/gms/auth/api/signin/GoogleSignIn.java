// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth): reads the
// account out of the picker's result intent. A run builds that intent with buildSignInResultIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GoogleSignIn {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account in the result intent; fails with ApiException (12501, cancelled) when it holds none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (email == null && idToken == null) {
            return Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }

    /**
     * Run-facing: the result intent of a picker where the user chose this account. Its ID token is
     * an (unsigned) JWT with "sub" derived from the email, "email" and "name", so the Firebase
     * sign-in gives the same uid for the same email.
     */
    public static Intent buildSignInResultIntent(String email, String displayName) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", accountId(email));
        claims.put("email", email);
        if (displayName != null) claims.put("name", displayName);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
        return buildSignInResultIntent(email, displayName, idToken);
    }

    /** Run-facing: a result intent carrying exactly this account, e.g. with an unusable ID token. */
    public static Intent buildSignInResultIntent(String email, String displayName, String idToken) {
        return new Intent()
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_ID_TOKEN, idToken);
    }

    /** A 21-digit Google account id, the same for the same email. */
    private static String accountId(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return "1" + String.format(Locale.ROOT, "%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
