// Stand-in for Firebase Realtime Database's DatabaseError (Firebase is not served here).
package com.google.firebase.database;

public class DatabaseError {
    public static final int UNAVAILABLE = -10;

    private final int code;

    DatabaseError(int code) { this.code = code; }

    public int getCode() { return code; }
}
