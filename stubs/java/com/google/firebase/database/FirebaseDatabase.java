// TEMP signature copy, replaced by the stubs branch
package com.google.firebase.database;

public class FirebaseDatabase {
    public static FirebaseDatabase getInstance() { return new FirebaseDatabase(); }
    public DatabaseReference getReference() { return new DatabaseReference(); }
}
