// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Writes gathered and then applied together by commit(). */
public class WriteBatch {
    static final int SET = 0;
    static final int UPDATE = 1;
    static final int DELETE = 2;

    /** One write; data is normalized at the call (server timestamps are filled in at commit). */
    static final class Write {
        final String path;
        final int kind;
        final Map<String, Object> data;

        Write(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }
    }

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    WriteBatch add(String path, int kind, Map<String, Object> data) {
        writes.add(new Write(path, kind, data));
        return this;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        return add(documentRef.path, SET, Values.toMap(data));
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        return add(documentRef.path, UPDATE, Values.toMap(data));
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, Values.fieldMap(field, value, moreFieldsAndValues));
    }

    /** Applies every write, or none (the task then fails with NOT_FOUND) when one updates a missing document. */
    public Task<Void> commit() {
        try {
            commitOrThrow();
            return FirebaseFirestore.succeeded(null);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.failed(e);
        }
    }

    void commitOrThrow() throws FirebaseFirestoreException {
        firestore.commit(writes);
    }
}
