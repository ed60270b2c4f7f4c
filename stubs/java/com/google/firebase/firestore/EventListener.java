// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** Receives a listener's events: a value, or the error that ended the listening. */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
