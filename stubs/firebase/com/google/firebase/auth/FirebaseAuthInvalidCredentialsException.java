// Part of the Firebase stand-in (stubs/firebase): see FirebaseAuth.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        // The code is dropped; Firebase keeps it for getErrorCode.
        super(message);
    }
}
