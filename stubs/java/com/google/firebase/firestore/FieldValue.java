// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** A value the database fills in when it applies the write. */
public class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /** Stored as the java.util.Date of the write. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
