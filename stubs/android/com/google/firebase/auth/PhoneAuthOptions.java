/*
 * Stand-in for com.google.firebase:firebase-auth (phone sign-in), which no registry here serves.
 * No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a 6-digit code and prints it to the log
 * ("SMS code for <number>: <code>"); signing in succeeds only with that verification id and code.
 * The ID token is the plain text "phone:<number>", e.g. "phone:+34600111222".
 */
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {
    final FirebaseAuth auth;
    final String phoneNumber;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions(Builder builder) {
        this.auth = builder.auth;
        this.phoneNumber = builder.phoneNumber;
        this.callbacks = builder.callbacks;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder(auth);
    }

    public static class Builder {
        private final FirebaseAuth auth;
        private String phoneNumber;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

        Builder(FirebaseAuth auth) {
            this.auth = auth;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /** No code is retrieved automatically here, so the timeout has nothing to end. */
        public Builder setTimeout(Long timeout, TimeUnit unit) {
            return this;
        }

        /**
         * The activity is dropped here, while Firebase keeps it for the verification flow.
         */
        public Builder setActivity(Activity activity) {
            return this;
        }

        /** A resend makes a new code and verification id, like a first send. */
        public Builder setForceResendingToken(PhoneAuthProvider.ForceResendingToken token) {
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * Nothing is checked here, while Firebase's build throws when the callbacks or the timeout
         * are unset; a null number fails here only later, in verifyPhoneNumber.
         */
        public PhoneAuthOptions build() {
            return new PhoneAuthOptions(this);
        }
    }
}
