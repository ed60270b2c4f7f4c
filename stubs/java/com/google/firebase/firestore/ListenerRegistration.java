// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** Returned by addSnapshotListener: remove() stops the events. */
public interface ListenerRegistration {
    void remove();
}
