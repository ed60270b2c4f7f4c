// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth): a credential that
// FirebaseAuth.signInWithCredential turns into a user.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }

    /** Checks the credential and returns the user it signs in; used by FirebaseAuth. */
    abstract FirebaseUser resolveUser() throws FirebaseAuthException;
}
