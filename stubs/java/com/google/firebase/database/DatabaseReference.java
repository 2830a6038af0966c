// Stand-in for Firebase Realtime Database's DatabaseReference (Firebase is not served here): reads
// the JSON file named by the system property firebase.database.json; a listener gets the value at
// this path once, on the main looper, or onCancelled when the file cannot be read.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) { this.path = path; }

    public DatabaseReference child(String name) { return new DatabaseReference(path.isEmpty() ? name : path + "/" + name); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // Runs once; Firebase's reference calls the listener again on every later change until it
        // is removed.
        new Handler(Looper.getMainLooper()).post(() -> {
            String file = System.getProperty("firebase.database.json");
            try {
                if (file == null) throw new IOException("firebase.database.json is not set");
                DataSnapshot root = new DataSnapshot(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
                listener.onDataChange(path.isEmpty() ? root : root.child(path));
            } catch (IOException | JSONException e) {
                listener.onCancelled(new DatabaseError(DatabaseError.UNAVAILABLE));
            }
        });
        return listener;
    }
}
