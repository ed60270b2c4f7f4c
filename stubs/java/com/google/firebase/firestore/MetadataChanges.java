// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** Whether a listener also hears metadata-only changes; this database has none. */
public enum MetadataChanges {
    EXCLUDE
}
