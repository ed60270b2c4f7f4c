// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage): references are plain
// URLs that getFile downloads (a run serves them on this machine).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null || fullUrl.isEmpty()) {
            throw new IllegalArgumentException("location must not be null or empty");
        }
        return new StorageReference(fullUrl);
    }
}
