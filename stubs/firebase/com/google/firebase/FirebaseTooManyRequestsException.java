// Part of the Firebase stand-in (stubs/firebase): see com.google.firebase.auth.FirebaseAuth.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
