// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Documents of one collection that pass the filters, in order, between the cursors, up to the limit. */
public class Query {
    /**
     * Only DESCENDING exists here; the real enum also has ASCENDING.
     */
    public enum Direction {
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final String operator;
        final Object value;

        Filter(String field, String operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private List<Filter> filters = new ArrayList<>();
    private List<Order> orders = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot startAfter;
    private DocumentSnapshot endBefore;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query query = new Query(firestore, collectionPath);
        query.filters = new ArrayList<>(filters);
        query.orders = new ArrayList<>(orders);
        query.limit = limit;
        query.startAfter = startAfter;
        query.endBefore = endBefore;
        return query;
    }

    private Query where(String field, String operator, Object value) {
        Query query = copy();
        query.filters.add(new Filter(field, operator, Values.normalize(value)));
        return query;
    }

    /** Matches a field equal to the value; a null value matches a field stored as null, not a missing one. */
    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    /**
     * The real client rejects a second array-contains filter in one query; here such filters
     * simply pile up.
     */
    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    /**
     * The real client rejects an empty values list; here it is kept, and an empty list matches no
     * document because the loop in matches never sets any.
     */
    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        return where(field, "array-contains-any", values);
    }

    /** As in Firestore, documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orders.add(new Order(field, direction == Direction.DESCENDING));
        return query;
    }

    /**
     * Unlike the real client, which rejects a limit below 1, any value is kept: 0 gives an empty
     * result and a negative one means no limit.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    /**
     * The real client throws when the snapshot does not exist; here it is used as given.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.startAfter = snapshot;
        return query;
    }

    public Query endBefore(DocumentSnapshot snapshot) {
        Query query = copy();
        query.endBefore = snapshot;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Every source reads the same in-memory data. */
    public Task<QuerySnapshot> get(Source source) {
        List<QueryDocumentSnapshot> documents = firestore.run(this);
        return FirebaseFirestore.succeeded(new QuerySnapshot(documents,
                DocumentChange.between(this, Collections.<QueryDocumentSnapshot>emptyList(), documents)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** Delivers the current result on the main thread, then again after each write that changes it. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    boolean matches(DocumentSnapshot document) {
        for (Filter filter : filters) {
            Object value = Values.getField(document.data, filter.field);
            if (value == Values.MISSING) {
                return false;
            }
            if (filter.operator.equals("==")) {
                if (!Values.equal(value, filter.value)) {
                    return false;
                }
            } else if (filter.operator.equals("array-contains")) {
                if (!Values.contains(value, filter.value)) {
                    return false;
                }
            } else {
                boolean any = false;
                for (Object wanted : (List<?>) filter.value) {
                    any = any || Values.contains(value, wanted);
                }
                if (!any) {
                    return false;
                }
            }
        }
        for (Order order : orders) {
            if (Values.getField(document.data, order.field) == Values.MISSING) {
                return false;
            }
        }
        return true;
    }

    /** The orderBy fields in turn, then the document path, in the direction of the last orderBy. */
    Comparator<DocumentSnapshot> comparator() {
        return (a, b) -> {
            for (Order order : orders) {
                int c = Values.compare(Values.getField(a.data, order.field), Values.getField(b.data, order.field));
                if (c != 0) {
                    return order.descending ? -c : c;
                }
            }
            int c = a.path.compareTo(b.path);
            boolean descending = !orders.isEmpty() && orders.get(orders.size() - 1).descending;
            return descending ? -c : c;
        };
    }

    List<QueryDocumentSnapshot> select(List<QueryDocumentSnapshot> documents) {
        Comparator<DocumentSnapshot> order = comparator();
        documents.sort(order);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            if (startAfter != null && order.compare(document, startAfter) <= 0) {
                continue;
            }
            if (endBefore != null && order.compare(document, endBefore) >= 0) {
                break;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(document);
        }
        return result;
    }
}
