// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database): the value read at a path.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** null, a String, Boolean, Long/Double, a Map<String, Object> or a List<Object>. */
    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String segment : FirebaseDatabase.segments(path)) {
            if (node instanceof Map) node = ((Map<?, ?>) node).get(segment);
            else if (node instanceof List && segment.matches("\\d+") && Integer.parseInt(segment) < ((List<?>) node).size())
                node = ((List<?>) node).get(Integer.parseInt(segment));
            else node = null;
            last = segment;
        }
        return new DataSnapshot(last, node);
    }
}
