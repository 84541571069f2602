/*
 * Collects an email address during registration and forwards it, with the phone number,
 * verification method, names and gender from the previous screen, to RegisterPasswordActivity. The
 * earlier steps open this screen only when the cached "profile_email" flag is on. Continue runs
 * checkValidation, and gotoNextRegistration is reached only if it passes.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class RegisterEmailActivity extends BaseActivity {
    public static final String TAG = "RegisterEmailActivity";
    private EditText edtEmail;
    private String phoneNumber;
    private String verificationMethod;
    private String firstName;
    private String lastName;
    private String gender;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
        firstName = getIntent().getStringExtra("firstName");
        lastName = getIntent().getStringExtra("lastName");
        // gender is null when the gender step was skipped, because getStringExtra returns null for
        // a missing extra. It is forwarded unchanged.
        gender = getIntent().getStringExtra("gender");
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        edtEmail = findViewById(R.id.edt_email);

        View btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_continue) {
            checkValidation();
        }
    }

    /**
     * The checks run in order. Empty input gets the generic missing-fields message, then a
     * non-empty but malformed address gets the invalid-email message. Each failure refocuses the
     * field and stops without navigating.
     */
    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        email = edtEmail.getText().toString();
        if(StringHelper.isEmpty(email)) {
            Toast.makeText(this, getString(R.string.error_input_fields), Toast.LENGTH_SHORT).show();
            edtEmail.requestFocus();
            return;
        }

        if(!StringHelper.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
            edtEmail.requestFocus();
            return;
        }
        gotoNextRegistration();
    }

    private void gotoNextRegistration() {
        Intent intent = new Intent(this, RegisterPasswordActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        intent.putExtra("gender", gender);
        intent.putExtra("email", email);
        // startActivity leaves this screen on the back stack, so pressing back from the password
        // step returns here.
        startActivity(intent);
    }
}
