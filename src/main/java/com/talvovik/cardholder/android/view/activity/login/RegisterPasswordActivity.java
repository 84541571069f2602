/*
 * Last text step before the photo screen. It receives every registration value gathered so far,
 * requires a non-empty password, and forwards all of them plus the password to
 * RegisterPhotoActivity. gender and email may arrive as null when their steps were skipped, and
 * they are passed on unchanged.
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

public class RegisterPasswordActivity extends BaseActivity {
    public static final String TAG = "RegisterPasswordActivity";
    private EditText edtPassword;
    private String phoneNumber;
    private String verificationMethod;
    private String firstName;
    private String lastName;
    private String gender;
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_password);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
        firstName = getIntent().getStringExtra("firstName");
        lastName = getIntent().getStringExtra("lastName");
        gender = getIntent().getStringExtra("gender");
        // getStringExtra yields null for any extra the previous screen did not put. This happens
        // for email whenever profile_email is off, and for gender whenever profile_gender is off.
        email = getIntent().getStringExtra("email");
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        edtPassword = findViewById(R.id.edt_password);

        View btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_continue) {
            checkValidation();
        }
    }

    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        // The value is kept in a field because gotoNextRegistration, called next, puts it into the
        // intent.
        password = edtPassword.getText().toString();
        // Only emptiness is checked here, as on the login and reset screens, so a three-character
        // password passes.
        if(StringHelper.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.error_input_fields), Toast.LENGTH_SHORT).show();
            edtPassword.requestFocus();
            return;
        }
        gotoNextRegistration();
    }

    /**
     * The password travels in the intent extras together with the other values. This screen stays
     * on the back stack beneath the photo step.
     */
    private void gotoNextRegistration() {
        Intent intent = new Intent(this, RegisterPhotoActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        intent.putExtra("gender", gender);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        startActivity(intent);
    }
}
