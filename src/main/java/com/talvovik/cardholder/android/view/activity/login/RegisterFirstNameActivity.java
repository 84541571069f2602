/*
 * First name step of registration. It reads the phone number and verification method from the
 * launching intent, requires a non-empty first name, and starts RegisterLastNameActivity with all
 * three values.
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

public class RegisterFirstNameActivity extends BaseActivity {
    public static final String TAG = "RegistrationFirstNameActivity";
    private EditText edtFirstName;
    private String phoneNumber;
    private String verificationMethod;
    private String firstName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_first_name);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        edtFirstName = findViewById(R.id.edt_first_name);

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
     * The name is read only when Continue is tapped. Empty input shows the missing-fields toast,
     * refocuses the field and does not navigate.
     */
    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        firstName = edtFirstName.getText().toString();
        if(StringHelper.isEmpty(firstName)) {
            Toast.makeText(this, getString(R.string.error_input_fields), Toast.LENGTH_SHORT).show();
            edtFirstName.requestFocus();
            return;
        }
        gotoNextRegistration();
    }

    /**
     * Each later step copies these extras forward one by one, so any value that no step puts into
     * its intent reaches later screens as null.
     */
    private void gotoNextRegistration() {
        Intent intent = new Intent(this, RegisterLastNameActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("firstName", firstName);
        startActivity(intent);
    }
}
