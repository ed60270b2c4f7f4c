// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The database: documents by path, kept in memory for the life of the process. Writes apply at
 * once and their tasks complete at once; task listeners still run on the main thread, and
 * snapshot listener events are posted to the main Looper, as with the real client.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("BJ/Produit/Collection/id") to its fields. A stored map is never changed: a write replaces it. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<QueryListener> listeners = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, Values.checkPath(collectionPath));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function and applies its writes with no other write in between. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (this) {
            try {
                Transaction transaction = new Transaction(this);
                TResult result = updateFunction.apply(transaction);
                transaction.batch.commitOrThrow();
                return succeeded(result);
            } catch (Exception e) {
                return failed(e);
            }
        }
    }

    /** The reset between tests: deletes every document and stops every snapshot listener. */
    public Task<Void> clearPersistence() {
        synchronized (this) {
            documents.clear();
            for (QueryListener listener : listeners) {
                listener.active = false;
            }
            listeners.clear();
        }
        return succeeded(null);
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    synchronized DocumentSnapshot read(DocumentReference ref) {
        return new DocumentSnapshot(ref.path, documents.get(ref.path));
    }

    /** Applies all the writes, or none when one of them updates a missing document. */
    synchronized void commit(List<WriteBatch.Write> writes) throws FirebaseFirestoreException {
        Date now = new Date();
        Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
        for (WriteBatch.Write write : writes) {
            Map<String, Object> current = changed.containsKey(write.path) ? changed.get(write.path) : documents.get(write.path);
            if (write.kind == WriteBatch.DELETE) {
                changed.put(write.path, null);
            } else if (write.kind == WriteBatch.SET) {
                changed.put(write.path, Values.copyMap(write.data, now));
            } else {
                if (current == null) {
                    throw new FirebaseFirestoreException("No document to update: " + write.path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                Map<String, Object> updated = Values.copyMap(current, now);
                for (Map.Entry<String, Object> field : write.data.entrySet()) {
                    Values.setField(updated, field.getKey(), Values.copy(field.getValue(), now));
                }
                changed.put(write.path, updated);
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : changed.entrySet()) {
            if (entry.getValue() == null) {
                documents.remove(entry.getKey());
            } else {
                documents.put(entry.getKey(), entry.getValue());
            }
        }
        for (QueryListener listener : listeners) {
            listener.update(run(listener.query));
        }
    }

    /** The query's documents: those of its collection (not of sub-collections) that match, in order, cut by cursors and limit. */
    synchronized List<QueryDocumentSnapshot> run(Query query) {
        String prefix = query.collectionPath + "/";
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(path, entry.getValue());
            if (query.matches(document)) {
                found.add(document);
            }
        }
        return query.select(found);
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> eventListener) {
        QueryListener listener = new QueryListener(query, eventListener);
        synchronized (this) {
            listeners.add(listener);
            listener.update(run(query));
        }
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listener.active = false;
                listeners.remove(listener);
            }
        };
    }

    /** A snapshot listener: posts the first result, then each result that differs from the last one posted. */
    private static final class QueryListener {
        final Query query;
        final EventListener<QuerySnapshot> eventListener;
        List<QueryDocumentSnapshot> last;
        volatile boolean active = true;

        QueryListener(Query query, EventListener<QuerySnapshot> eventListener) {
            this.query = query;
            this.eventListener = eventListener;
        }

        void update(List<QueryDocumentSnapshot> result) {
            if (last != null && sameDocuments(last, result)) {
                return;
            }
            List<QueryDocumentSnapshot> before = last == null ? Collections.<QueryDocumentSnapshot>emptyList() : last;
            QuerySnapshot snapshot = new QuerySnapshot(result, DocumentChange.between(query, before, result));
            last = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    eventListener.onEvent(snapshot, null);
                }
            });
        }

        private static boolean sameDocuments(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).path.equals(b.get(i).path) || !a.get(i).data.equals(b.get(i).data)) {
                    return false;
                }
            }
            return true;
        }
    }
}
