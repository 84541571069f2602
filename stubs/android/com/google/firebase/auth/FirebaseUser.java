/*
 * Stand-in for com.google.firebase:firebase-auth (phone sign-in), which no registry here serves.
 * No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a 6-digit code and prints it to the log
 * ("SMS code for <number>: <code>"); signing in succeeds only with that verification id and code.
 * The ID token is the plain text "phone:<number>", e.g. "phone:+34600111222".
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A concrete class here; in Firebase, FirebaseUser is abstract.
 */
public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The token the backend stand-in checks: "phone:" followed by the signed-in number. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored; the real method fetches a new token from the server when it is
        // true.
        return Tasks.forResult(new GetTokenResult("phone:" + phoneNumber));
    }
}
