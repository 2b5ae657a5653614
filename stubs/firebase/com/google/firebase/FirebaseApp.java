// Part of the Firebase stand-in (stubs/firebase): see com.google.firebase.auth.FirebaseAuth.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    /**
     * Ignores the context; Firebase reads the default app's options from resources.
     */
    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
