// Stand-in for com.google.firebase.database.DatabaseError (firebase-database): why a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("Exception thrown: " + e.getMessage());
    }

    public String getMessage() {
        return message;
    }
}
