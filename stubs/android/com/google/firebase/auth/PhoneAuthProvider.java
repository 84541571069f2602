/*
 * Stand-in for com.google.firebase:firebase-auth (phone sign-in), which no registry here serves.
 * No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a 6-digit code and prints it to the log
 * ("SMS code for <number>: <code>"); signing in succeeds only with that verification id and code.
 * The ID token is the plain text "phone:<number>", e.g. "phone:+34600111222".
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final String TAG = "FirebaseAuth";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneAuthProvider() {
    }

    /**
     * Makes a 6-digit code for the number, keeps it, prints it to the log, then calls onCodeSent
     * (on the main thread, as a real send answers later). A number that is not "+" and 6 to 15
     * digits gets onVerificationFailed instead.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        String phoneNumber = options.phoneNumber;
        Handler main = new Handler(Looper.getMainLooper());
        // Firebase checks the number on its servers, but here only this pattern decides:
        // "+34600111222" passes, and "600111222" without the plus fails.
        if (phoneNumber == null || !phoneNumber.matches("\\+\\d{6,15}")) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseException("The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        options.auth.addPendingCode(verificationId, phoneNumber, code);

        String message = "SMS code for " + phoneNumber + ": " + code;
        Log.i(TAG, message);
        System.out.println(message);

        // Only onCodeSent or onVerificationFailed is ever called here; Firebase may also call
        // onVerificationCompleted on instant verification or auto-retrieval, and
        // onCodeAutoRetrievalTimeOut when the timeout ends.
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /** Passed back for a resend; it travels in an Intent's extras, so it is Parcelable. */
    public static class ForceResendingToken implements Parcelable {
        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };

        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
