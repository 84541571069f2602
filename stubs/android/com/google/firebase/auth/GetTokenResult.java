/*
 * Stand-in for com.google.firebase:firebase-auth (phone sign-in), which no registry here serves.
 * No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a 6-digit code and prints it to the log
 * ("SMS code for <number>: <code>"); signing in succeeds only with that verification id and code.
 * The ID token is the plain text "phone:<number>", e.g. "phone:+34600111222".
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
