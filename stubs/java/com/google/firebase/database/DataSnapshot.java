// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database): the value read at a path.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** null, a String, Boolean, Long/Double, a Map<String, Object> or a List<Object>. */
    public Object getValue() {
        return value;
    }
}
