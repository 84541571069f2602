/*
 * Stand-in for com.google.firebase:firebase-auth (phone sign-in), which no registry here serves.
 * No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a 6-digit code and prints it to the log
 * ("SMS code for <number>: <code>"); signing in succeeds only with that verification id and code.
 * The ID token is the plain text "phone:<number>", e.g. "phone:+34600111222".
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** The codes sent and not yet used: verification id to (phone number, code). */
    private final Map<String, String[]> pendingCodes = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        // No FirebaseApp is needed here; the real getInstance fails when no default FirebaseApp
        // has been initialized.
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The texts of this stand-in have one language; nothing to set. */
    public void useAppLanguage() {
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] pending = credential != null ? pendingCodes.get(credential.getVerificationId()) : null;
        // The Task comes back already completed here, whereas the real sign-in completes only
        // after a round trip to the server.
        if (pending == null) {
            return Tasks.forException(new FirebaseException("The verification ID is invalid or has expired."));
        }
        if (!pending[1].equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseException("The verification code is invalid."));
        }
        pendingCodes.remove(credential.getVerificationId());
        currentUser = new FirebaseUser(pending[0]);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    synchronized void addPendingCode(String verificationId, String phoneNumber, String code) {
        pendingCodes.put(verificationId, new String[]{phoneNumber, code});
    }
}
