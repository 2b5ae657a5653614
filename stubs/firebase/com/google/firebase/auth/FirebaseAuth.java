// Stand-in for Firebase Auth's phone sign-in, which the package registry does not serve. No
// Google service stands behind it: it only lets PhoneAuthFragment's flow run. verifyPhoneNumber
// "sends" the fixed code PhoneAuthProvider.CODE (as Firebase does for a test phone number set in
// its console), signInWithCredential checks it, and the user's ID token is a plain string, which
// the stand-in dispatch server accepts for any signed-in phone. Only the members that
// PhoneAuthFragment calls; the tasks are the real com.google.android.gms.tasks ones.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!PhoneAuthProvider.CODE.equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser("token-" + credential.verificationId)));
    }

    /**
     * Does nothing here; Firebase signs the current user out.
     */
    public void signOut() {
    }
}
