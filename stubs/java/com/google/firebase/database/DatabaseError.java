// TEMP signature copy, replaced by the stubs branch
package com.google.firebase.database;

public class DatabaseError {
    public int getCode() { return 0; }
}
