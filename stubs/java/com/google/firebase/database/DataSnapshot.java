// Stand-in for Firebase Realtime Database's DataSnapshot (Firebase is not served here): a JSON value
// seen as getValue() gives it: objects as Map, arrays as List, numbers as Long or Double, then
// String and Boolean; absent as null.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object json;

    DataSnapshot(Object json) {
        this.json = json == JSONObject.NULL ? null : json;
    }

    public DataSnapshot child(String path) {
        Object node = json;
        for (String part : path.split("/")) node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        return new DataSnapshot(node);
    }

    public Object getValue() { return plain(json); }

    private static Object plain(Object node) {
        if (node instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, plain(((JSONObject) node).opt(k)));
            }
            return map;
        }
        if (node instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) node).length(); i++) list.add(plain(((JSONArray) node).opt(i)));
            return list;
        }
        if (node instanceof Integer) return ((Integer) node).longValue();
        return node == JSONObject.NULL ? null : node;
    }
}
