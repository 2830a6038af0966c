// Stand-in for Firebase Storage's StorageReference (Firebase is not served here): gs://bucket/name
// is the file <firebase.storage.dir>/bucket/name.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public FileDownloadTask getFile(Uri destination) { return getFile(new File(destination.getPath())); }

    public FileDownloadTask getFile(File destination) {
        String dir = System.getProperty("firebase.storage.dir", "");
        return new FileDownloadTask(new File(new File(dir, bucket), path), destination);
    }
}
