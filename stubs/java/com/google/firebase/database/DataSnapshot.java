// TEMP signature copy, replaced by the stubs branch
package com.google.firebase.database;

public class DataSnapshot {
    public Object getValue() { return null; }
}
