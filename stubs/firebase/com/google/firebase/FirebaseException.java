// Part of the Firebase stand-in (stubs/firebase): see com.google.firebase.auth.FirebaseAuth.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
