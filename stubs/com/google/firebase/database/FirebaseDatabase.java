// Replaces the realtime database server in process: one tree of values shared by every
// reference and every client in this process.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final DatabaseReference root = new DatabaseReference(null, null);

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return root;
    }
}
