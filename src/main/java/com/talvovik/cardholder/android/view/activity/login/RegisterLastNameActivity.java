/*
 * Requires a non-empty last name, then chooses the next registration step from two cached flags.
 * gotoNextRegistration prefers the gender screen, then the email screen, then the password screen.
 * In every case it forwards the phone number, verification method and both names.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class RegisterLastNameActivity extends BaseActivity {
    public static final String TAG = "RegisterLastNameActivity";
    private EditText edtLastName;
    private String phoneNumber;
    private String verificationMethod;
    private String firstName;
    private String lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_last_name);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
        firstName = getIntent().getStringExtra("firstName");
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        edtLastName = findViewById(R.id.edt_last_name);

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
     * Empty input shows the missing-fields toast, refocuses the field and stops, so no routing
     * flag is read until a last name is given.
     */
    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        lastName = edtLastName.getText().toString();
        if(StringHelper.isEmpty(lastName)) {
            Toast.makeText(this, getString(R.string.error_input_fields), Toast.LENGTH_SHORT).show();
            edtLastName.requestFocus();
            return;
        }
        gotoNextRegistration();
    }

    private void gotoNextRegistration() {
        // Both flags default to false when absent. For example, profile_gender false with
        // profile_email true opens RegisterEmailActivity, and both false go straight to
        // RegisterPasswordActivity. profile_gender true opens the gender screen whatever the email
        // flag is, and the gender screen checks that flag again.
        boolean isGenderProfile = CachedData.getBoolean("profile_gender", false);
        boolean isEmailProfile = CachedData.getBoolean("profile_email", false);
        Intent intent;
        if(isGenderProfile) {
            intent = new Intent(this, RegisterGenderActivity.class);
        } else if (isEmailProfile) {
            intent = new Intent(this, RegisterEmailActivity.class);
        } else {
            intent = new Intent(this, RegisterPasswordActivity.class);
        }
        // No gender extra is added, so when the gender screen is skipped the email and password
        // screens read gender as null.
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        startActivity(intent);
    }
}
