// TEMP signature copy, replaced by the stubs branch
package com.google.firebase.database;

public class DatabaseReference {
    public DatabaseReference child(String path) { return this; }
    public ValueEventListener addValueEventListener(ValueEventListener listener) { return listener; }
}
