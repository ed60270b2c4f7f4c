// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** A collection's path; as a Query it selects all of its documents. */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A new document with a 20-character auto id, as Firestore makes them. */
    public DocumentReference document() {
        return document(Values.autoId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + Values.checkPath(documentPath));
    }
}
