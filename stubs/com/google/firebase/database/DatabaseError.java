// Stand-in for the Firebase Realtime Database client, which can't be had here (see README).
// The in-memory store never cancels a listener, so nothing makes one of these.
package com.google.firebase.database;

/**
 * Unlike Firebase's DatabaseError, this stub has no getMessage or getCode.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
