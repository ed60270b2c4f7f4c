// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

/** Where a get() reads from; here the cache and the server are the same in-memory data. */
public enum Source {
    DEFAULT,
    SERVER
}
