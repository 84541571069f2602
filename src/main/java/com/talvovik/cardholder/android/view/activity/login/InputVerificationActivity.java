/*
 * Checks a one-time code the user types for a phone number handed over by the previous screen,
 * then moves on to registration or password reset. The intent extras give the phone number, the
 * channel ("sms", or anything else for the WhatsApp backend path), the flow type and an optional
 * Firebase resend token. For SMS the typed code is paired with a verification id cached under
 * "firebase_verification_id" to sign in with Firebase; otherwise phone and code are posted to the
 * backend. One CountDownTimer, restarted on create and after each successful resend, counts
 * mSecondsToResend down from 180, and onClick allows a resend only once it reaches zero.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InputVerificationActivity extends BaseActivity {
    public static final String TAG = "InputVerification";

    private FirebaseAuth mAuth;
    private com.mukeshsolanki.OtpView edtOtpCode;
    private Button btnResend;

    /**
     * Read from the intent and sent to Firebase or the backend, then forwarded to whichever screen
     * comes next.
     */
    private String phoneNumber;
    private String otpCode;
    /**
     * Exactly "sms" selects Firebase for both verifying and resending; any other value, null
     * excepted, takes the WhatsApp backend path.
     */
    private String verificationMethod;
    /**
     * Resend token from an earlier Firebase send; may be null, in which case resendCode builds its
     * options without it.
     */
    private PhoneAuthProvider.ForceResendingToken token;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallback;
    /**
     * Seconds left before a resend is allowed; written by each timer tick, and zero is the only
     * value that lets the resend button act.
     */
    private long mSecondsToResend;
    private CountDownTimer mTimer;
    /**
     * "register" routes to registration; any other value routes to password reset.
     */
    private String type;

    /**
     * Lets the reset-password screen close this one too: an OK result is passed on to this
     * activity's caller.
     */
    private ActivityResultLauncher<Intent> intentFinishResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_verification);

        initVariable();

        initUI();

        setTimer();
    }

    /**
     * Must run before initUI, which formats mSecondsToResend into the resend label.
     */
    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
        otpCode = "";
        mSecondsToResend = 180;

        mAuth = FirebaseAuth.getInstance();
        token = (PhoneAuthProvider.ForceResendingToken) getIntent().getExtras().get("token");
        type = getIntent().getStringExtra("type");

        // Registered during onCreate because AndroidX only allows registration before the activity
        // is started.
        intentFinishResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Any other result code leaves this screen open so the user can try again.
            if (result.getResultCode() == RESULT_OK) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        // Used only by resendCode for SMS resends; the first code was requested before this screen
        // opened.
        phoneAuthCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                InputVerificationActivity.this.showProgressDialog(false);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                InputVerificationActivity.this.showProgressDialog(false);
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                e.printStackTrace();
                Toast.makeText(InputVerificationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                InputVerificationActivity.this.showProgressDialog(false);
                // Save verification ID so we can use it later
                Log.e(TAG, verificationId);
                // Overwrites the cached id, so verifyBySMS pairs the next typed code with the
                // newest send.
                CachedData.setString("firebase_verification_id", verificationId);
                // Restarts the 180-second wait after Firebase confirms the new code was sent.
                setTimer();
            }
        };
    }

    /**
     * Both buttons are routed to this activity's onClick, which tells them apart by view id.
     */
    private void initUI() {
        setActionBar((Toolbar) findViewById(R.id.toolbar), false, true, navView -> finish());
        edtOtpCode = (com.mukeshsolanki.OtpView) findViewById(R.id.edt_otp_code);
        ((Button) findViewById(R.id.btn_continue)).setOnClickListener(this);

        btnResend = findViewById(R.id.btn_resend);
        btnResend.setOnClickListener(this);
        // Shows the full 180 seconds before the timer's first tick arrives.
        btnResend.setText(secsFormat(mSecondsToResend));
    }

    /**
     * Splits seconds into minutes and remainder for the string resource; for example 125 gives 2
     * and 5.
     */
    private String secsFormat(long seconds) {
        long minutes = seconds / 60;
        long remainder_second = seconds % 60;
        return String.format(getString(R.string.resend_code_in_s), minutes, remainder_second);
    }

    /**
     * Resets the count and cancels any running timer so two timers never write the label at once.
     */
    private void setTimer() {
        mSecondsToResend = 180;

        if (mTimer != null) {
            mTimer.cancel();
        }
        // 180 × 1000 = 180000 ms in total, ticking once per second.
        mTimer = new CountDownTimer(mSecondsToResend * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates; a tick at 179400 ms left gives 179.
                mSecondsToResend = millisUntilFinished / 1000;
                btnResend.setText(secsFormat(mSecondsToResend));
            }

            public void onFinish() {
                // Set explicitly because the last tick can leave a value above zero, which would
                // keep resend blocked.
                mSecondsToResend = 0;
                btnResend.setText(secsFormat(mSecondsToResend));
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer updates the button after the activity is gone.
        mTimer.cancel();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_continue) {
            checkValidation();
            return;
        }
        if (id == R.id.btn_resend) {
            // Taps during the countdown are ignored without any message.
            if (mSecondsToResend > 0) return;
            resendCode();
        }
    }

    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);

        // Checks the raw field text first, then the converted String, and stops with a toast on
        // either being empty.
        if (StringHelper.isEmpty(edtOtpCode.getText())) {
            Toast.makeText(this, getString(R.string.error_invalid_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }

        otpCode = edtOtpCode.getText().toString();
        if (StringHelper.isEmpty(otpCode)) {
            Toast.makeText(this, getString(R.string.error_invalid_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }

        // Same channel switch as resendCode: "sms" uses Firebase, everything else the backend.
        if (verificationMethod.equals("sms")) {
            verifyBySMS();
        } else {
            verifyByWhatsapp();
        }
    }

    private void verifyBySMS() {
        // An empty id means no code-sent callback has cached one, so no credential can be built
        // and nothing is sent.
        String verificationId = CachedData.getString("firebase_verification_id", "");
        if (StringHelper.isEmpty(verificationId)) {
            Toast.makeText(InputVerificationActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(true);
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otpCode);
        // Passing the activity scopes the listener to it, so it is removed when the activity
        // stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    showProgressDialog(false);
                    if (task.isSuccessful()) {
                        // Sign in success
                        Log.e(TAG, "signInWithCredential:success");
                        FirebaseUser user = task.getResult().getUser();
                        // Proceeds only when Firebase returns a signed-in user; otherwise shows a
                        // generic error.
                        if (user != null) {
                            Log.e(TAG, user.getPhoneNumber());
                            gotoNextActivity();
                        } else {
                            Toast.makeText(InputVerificationActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Sign in failed, display a message
                        String message = getString(R.string.something_went_wrong);
                        // Prefers the exception's own message over the generic text.
                        if (task.getException() != null) {
                            message = task.getException().getLocalizedMessage();
                        }
                        Log.e(TAG, "signInWithCredential:failure - " + message);
                        Toast.makeText(InputVerificationActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void verifyByWhatsapp() {
        // Stops before any request when the device is offline.
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("phone", phoneNumber);
            jsonObject.put("code", otpCode);
        } catch (Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }

        showProgressDialog(true);

        RequestBody body = RequestBody.create(jsonObject.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getApiNoneAuthService().checkWhatsappVerification(body).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                showProgressDialog(false);
                // Success needs an HTTP success and a body of true; a body of false falls to the
                // error branch, showing the generic text since no error body is present.
                if (response.isSuccessful() && response.body() != null && response.body()) {
                    gotoNextActivity();
                } else {
                    String error = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        error = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(InputVerificationActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Reached on network or conversion failure; the user sees only the generic
                // message.
                call.cancel();
                showProgressDialog(false);
                String error = getString(R.string.something_went_wrong);
                Toast.makeText(InputVerificationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void gotoNextActivity() {
        // Register flow goes through the profile screens; every other type goes to reset password.
        if (type.equals("register")) {
            gotoRegistration();
        } else {
            gotoResetPassword();
        }
    }

    /**
     * Requests a new code on the same channel as the first one; the progress dialog is hidden by
     * the Firebase callbacks or the backend response.
     */
    private void resendCode() {
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(true);
        if (verificationMethod.equals("sms")) {
            mAuth.useAppLanguage();
            PhoneAuthOptions options;
            // A token from an earlier send lets Firebase force a new SMS to the same number;
            // without one a plain verification request is made.
            if (token != null) {
                options = PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(120L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setForceResendingToken(token)     // ForceResendingToken from callbacks
                        .setCallbacks(phoneAuthCallback)   // OnVerificationStateChangedCallbacks
                        .build();
            } else {
                options = PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(120L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setCallbacks(phoneAuthCallback)   // OnVerificationStateChangedCallbacks
                        .build();
            }
            // The outcome arrives on phoneAuthCallback, which caches the new verification id and
            // restarts the timer.
            PhoneAuthProvider.verifyPhoneNumber(options);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("phone", phoneNumber);
            } catch (Exception e) {
                showProgressDialog(false);
                e.printStackTrace();
            }

            RequestBody body = RequestBody.create(jsonObject.toString(), ApiClient.MEDIA_TYPE);
            ApiClient.getApiNoneAuthService().startWhatsappVerification(body).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    showProgressDialog(false);
                    // Only a body of true restarts the countdown; on failure the count stays at
                    // zero so the user can retry at once.
                    if (response.isSuccessful() && response.body() != null && response.body()) {
                        setTimer();
                    } else {
                        String error = getString(R.string.something_went_wrong);
                        if (response.errorBody() != null) {
                            error = ApiClient.getError(response.errorBody());
                        }
                        Toast.makeText(InputVerificationActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    call.cancel();
                    showProgressDialog(false);
                    String error = getString(R.string.something_went_wrong);
                    Toast.makeText(InputVerificationActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Picks the first registration screen from cached profile flags, checked in the order full
     * name, gender, email, falling back to password; for example full name false and gender true
     * opens the gender screen.
     */
    private void gotoRegistration() {
        boolean fullName = CachedData.getBoolean("profile_full_name", false);
        boolean gender = CachedData.getBoolean("profile_gender", false);
        boolean email = CachedData.getBoolean("profile_email", false);

        Intent intent;
        if (fullName) {
            intent = new Intent(this, RegisterFirstNameActivity.class);
        } else if (gender) {
            intent = new Intent(this, RegisterGenderActivity.class);
        } else if (email) {
            intent = new Intent(this, RegisterEmailActivity.class);
        } else {
            intent = new Intent(this, RegisterPasswordActivity.class);
        }
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        // Started without a result launcher, so this screen stays on the back stack behind it.
        startActivity(intent);
    }

    /**
     * Launched for a result so that an OK from reset password also closes this screen through
     * intentFinishResultLauncher.
     */
    private void gotoResetPassword() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intentFinishResultLauncher.launch(intent);
    }
}
