// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/** A document's path, and the reads and writes of that document. */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + Values.checkPath(collectionPath));
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Every source reads the same in-memory data. */
    public Task<DocumentSnapshot> get(Source source) {
        return FirebaseFirestore.succeeded(firestore.read(this));
    }

    /** Replaces the whole document with the Map or the POJO's properties. */
    public Task<Void> set(Object data) {
        return new WriteBatch(firestore).set(this, data).commit();
    }

    /** Changes the given fields (dotted paths reach into maps); fails with NOT_FOUND when the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        return new WriteBatch(firestore).update(this, data).commit();
    }

    public Task<Void> delete() {
        return new WriteBatch(firestore).add(path, WriteBatch.DELETE, null).commit();
    }
}
