// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage): an object by URL.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    /** Starts downloading this reference's URL into the file. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(url, destinationFile);
    }
}
