// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (Firebase is not served here): keeps
// the defaults; fetch reads the optional JSON object file named by the system property
// firebase.remoteconfig.json ({"key": "value", ...}; unset means nothing new); activate makes the
// fetched values the active ones; getString: active value, else default, else "". A new application
// (a new test) gets a new instance.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static Object owner;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (instance == null || app != owner) {
            instance = new FirebaseRemoteConfig();
            owner = app;
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    /** The cache expiration (seconds) is taken and not used: every fetch reads the file. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalSeconds) {
        String file = System.getProperty("firebase.remoteconfig.json");
        if (file == null) return Tasks.forResult(null);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String k = keys.next();
                fetched.put(k, json.getString(k));
            }
            // The returned task is already complete, while Firebase's fetch finishes after a
            // network round trip.
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** True when fetched values were made active. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }
}
