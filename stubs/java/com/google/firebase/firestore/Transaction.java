// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** Reads and writes of one runTransaction; its writes apply when the function returns. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final WriteBatch batch;

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
        this.batch = new WriteBatch(firestore);
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return firestore.read(documentRef);
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        batch.update(documentRef, field, value, moreFieldsAndValues);
        return this;
    }
}
