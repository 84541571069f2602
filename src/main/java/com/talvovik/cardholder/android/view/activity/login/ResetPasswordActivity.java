/*
 * Collects a new password for the phone number passed in the launching intent and submits it to
 * the server's password-reset endpoint. When the verification method is "sms", it first fetches a
 * fresh ID token from the currently signed-in Firebase user and sends it with auth type
 * "FIREBASE". Any other method sends an empty auth type and the field's empty default token. On
 * success it signs out of Firebase and returns RESULT_OK to its caller. Failures show a toast and
 * leave the screen open for another try.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.User;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends BaseActivity {

    public static final String TAG = "ResetPasswordActivity";

    private EditText edtPassword;
    private String phoneNumber;
    private String verificationMethod;
    /**
     * Starts empty, so non-SMS resets send "" as the token; it is only filled by a successful
     * getIdToken in the SMS path.
     */
    private String firebaseIdToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        // Read once at creation; checkValidation uses this value to pick the Firebase-token path
        // or the plain path.
        verificationMethod = getIntent().getStringExtra("verificationMethod");
    }

    private void initUI() {
        setActionBar(findViewById(R.id.toolbar), false, true, view -> finish());

        edtPassword = findViewById(R.id.edt_password);

        Button btnContinue = findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            checkValidation();
        }
    }

    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        String password = edtPassword.getText().toString();

        // Only emptiness is rejected; no length or strength rule is applied here.
        if (StringHelper.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
            edtPassword.requestFocus();
            return;
        }

        // A Firebase ID token is fetched only for "sms"; any other value, such as "whatsapp", goes
        // straight to the request with no auth type.
        if (verificationMethod.equals("sms")) {
            checkFirebaseUser(password);
        }
        else {
            resetPassword(password, "");
        }
    }

    private void checkFirebaseUser(String password) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // With no signed-in Firebase user there is no token to send, so the request is never made.
        if (currentUser == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(true);

        // Passing true forces a refresh, so the token is newly issued instead of a cached one.
        currentUser.getIdToken(true).addOnCompleteListener(task -> {
            showProgressDialog(false);
            if (task.isSuccessful()) {
                // Stored in the field rather than passed along, because resetPassword reads the
                // token from the field.
                firebaseIdToken = task.getResult().getToken();
                resetPassword(password, "FIREBASE");
            } else {
                Log.e(TAG, "getIdToken:failure", task.getException());
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resetPassword(String password, String authType) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phoneNumber);
            json.put("password", password);
        } catch (Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }

        showProgressDialog(true);

        // The JSON body holds only phone and password; the auth type and token go to the service
        // call as separate arguments.
        RequestBody body = RequestBody.create(json.toString(), ApiClient.MEDIA_TYPE);
        Call<User> call = ApiClient.getApiNoneAuthService().resetPassword(body, authType, firebaseIdToken);
        call.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                showProgressDialog(false);

                if (response.isSuccessful()) {
                    // Ends the Firebase session that the SMS verification created, once the reset
                    // has succeeded.
                    FirebaseAuth.getInstance().signOut();
                    Finish();
                }
                else {
                    String strErrorMessage = getString(R.string.something_went_wrong);
                    // A server-supplied error body replaces the generic message when present.
                    if (response.errorBody() != null) {
                        strErrorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(ResetPasswordActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                showProgressDialog(false);
                call.cancel();

                String strErrorMessage = getString(R.string.something_went_wrong);
                Toast.makeText(ResetPasswordActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The empty RESULT_OK intent tells a caller waiting for a result that the reset succeeded.
     */
    private void Finish() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
