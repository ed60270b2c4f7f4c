// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): signs in with phone or Google
// credentials in this process and keeps the current user until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, Map<String, Object>> customClaims = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            FirebaseUser user = credential.resolveUser();
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(() -> user);
        } catch (FirebaseAuthException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Run-facing (as the Admin SDK's setCustomUserClaims): the custom claims that ID tokens of this
     * uid carry from now on; null clears them. Until a run sets them, getClaims() is empty.
     */
    public static void setCustomUserClaims(String uid, Map<String, Object> claims) {
        synchronized (customClaims) {
            if (claims == null) customClaims.remove(uid);
            else customClaims.put(uid, new HashMap<>(claims));
        }
    }

    static Map<String, Object> customClaimsOf(String uid) {
        synchronized (customClaims) {
            Map<String, Object> claims = customClaims.get(uid);
            return claims == null ? Collections.emptyMap() : new HashMap<>(claims);
        }
    }
}
