// Stand-in for com.google.firebase.storage.FileDownloadTask (firebase-storage): downloads the
// reference's URL over HTTP on a background thread into the file; progress and outcome arrive on
// the main thread. A failed download leaves no partial file behind.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private static final ExecutorService DOWNLOADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "FileDownloadTask");
        thread.setDaemon(true);
        return thread;
    });

    FileDownloadTask(String url, File destination) {
        DOWNLOADS.execute(() -> download(url, destination));
    }

    private void download(String url, File destination) {
        boolean opened = false;
        try {
            // Only one attempt is made, so any network error fails the task at once, while the
            // real library retries for the storage's maximum download retry time.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status / 100 != 2) throw new StorageException(status, null);
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    opened = true;
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        reportProgress(new TaskSnapshot(done, total));
                    }
                }
                reportSuccess(new TaskSnapshot(done, total < 0 ? done : total));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            if (opened) destination.delete();
            reportFailure(e instanceof StorageException ? e : new StorageException(0, e));
        }
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size is unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
