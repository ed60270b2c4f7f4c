package com.ixvodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared steps of the tests: a clean state, a signed-in user with a stored session, documents by path.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Empties the database, signs out and forgets the session, the cart and the delivery place. */
    public static void reset() {
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        Session.personnel = null;
        Session.paniers = null;
        Session.recentSearches = null;
        Session.localisation = null;
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("online_data", Context.MODE_PRIVATE);
    }

    /** Signs in with a Google account of that email and returns the user's uid. */
    public static String signIn(String email) {
        Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(
                GoogleSignIn.buildSignInResultIntent(email, email));
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(account.getResult().getIdToken(), null));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Stores the session as a sign-in does ("online_data": country, name, phone, role and the
     * other keys given as pairs) and loads it into Session.personnel.
     */
    public static void session(String pays, String nom, String role, String... otherKeysAndValues) {
        SharedPreferences.Editor editor = prefs().edit()
                .putString("pays", pays).putString("nom", nom).putString("role", role).putString("phone", "90000000");
        for (int i = 0; i < otherKeysAndValues.length; i += 2) {
            editor.putString(otherKeysAndValues[i], otherKeysAndValues[i + 1]);
        }
        editor.commit();
        AppUtils.loadPersonnelFromPrefs(RuntimeEnvironment.getApplication());
    }

    /** The document at a slash-separated path, e.g. "Togo/Users/Collection/uid". */
    public static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    /** Writes a document from key and value pairs. */
    public static void put(String path, Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        doc(path).set(data);
        idle();
    }

    /** The stored document, read back as the app reads it. */
    public static DocumentSnapshot read(String path) {
        Task<DocumentSnapshot> task = doc(path).get();
        idle();
        return task.getResult();
    }

    /** Runs the main looper until the activity starts another one (real time passes for timed waits). */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started");
    }
}
