// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One document added to, changed in or removed from a query result. */
public class DocumentChange {
    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    private DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    /** The new document; for REMOVED, the document as it was. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Index in the result as it stood before this change (after the earlier changes of the list); -1 for ADDED. */
    public int getOldIndex() {
        return oldIndex;
    }

    /** Index in the result after this change; -1 for REMOVED. */
    public int getNewIndex() {
        return newIndex;
    }

    /**
     * The changes from one result to the next, as Firestore lists them: removals, then additions,
     * then modifications, each group in query order; applying them in turn to the old result gives
     * the new one.
     */
    static List<DocumentChange> between(Query query, List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        for (QueryDocumentSnapshot document : before) {
            old.put(document.path, document);
        }
        Map<String, QueryDocumentSnapshot> now = new HashMap<>();
        for (QueryDocumentSnapshot document : after) {
            now.put(document.path, document);
        }
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : before) {
            if (!now.containsKey(document.path)) {
                changes.add(new DocumentChange(Type.REMOVED, document, -1, -1));
            }
        }
        for (QueryDocumentSnapshot document : after) {
            QueryDocumentSnapshot previous = old.get(document.path);
            if (previous == null) {
                changes.add(new DocumentChange(Type.ADDED, document, -1, -1));
            } else if (!previous.data.equals(document.data)) {
                changes.add(new DocumentChange(Type.MODIFIED, document, -1, -1));
            }
        }
        Comparator<DocumentSnapshot> order = query.comparator();
        changes.sort(Comparator.<DocumentChange>comparingInt(c -> c.type == Type.REMOVED ? 0 : c.type == Type.ADDED ? 1 : 2)
                .thenComparing(c -> c.document, order));

        List<QueryDocumentSnapshot> tracker = new ArrayList<>(before);
        List<DocumentChange> result = new ArrayList<>();
        for (DocumentChange change : changes) {
            int oldIndex = -1;
            int newIndex = -1;
            if (change.type != Type.ADDED) {
                oldIndex = indexOf(tracker, change.document.path);
                tracker.remove(oldIndex);
            }
            if (change.type != Type.REMOVED) {
                newIndex = 0;
                while (newIndex < tracker.size() && order.compare(tracker.get(newIndex), change.document) < 0) {
                    newIndex++;
                }
                tracker.add(newIndex, change.document);
            }
            result.add(new DocumentChange(change.type, change.document, oldIndex, newIndex));
        }
        return result;
    }

    private static int indexOf(List<QueryDocumentSnapshot> documents, String path) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }
}
