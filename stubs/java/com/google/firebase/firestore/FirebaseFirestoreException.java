// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/** A failed database operation (FirebaseException is the real one of play-services-basement). */
public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        NOT_FOUND
    }

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
    }
}
