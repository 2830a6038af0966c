// Stand-in for Firebase Storage's FirebaseStorage (Firebase is not served here): references read
// from the local folder named by the system property firebase.storage.dir.
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    /** Takes gs://bucket/path; anything else is an IllegalArgumentException. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a gs:// storage URL: " + url);
        }
        return new StorageReference(uri.getAuthority(), uri.getPath().substring(1));
    }
}
