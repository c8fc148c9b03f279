// Replaces the realtime database server in process: nothing here fails, so no error is made.
package com.google.firebase.database;

public class DatabaseError {
}
