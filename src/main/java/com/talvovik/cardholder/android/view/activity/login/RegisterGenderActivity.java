/*
 * Lets the user pick Male, Female or Other as a registration step, then forwards the choice with
 * the phone number, verification method and names to either the email screen or the password
 * screen. The gender field is the only selection state: each row tap overwrites it and updateView
 * redraws the three check icons from it. Continue performs no validation, since gender starts at
 * "Male" and can only be replaced by one of the three values.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class RegisterGenderActivity extends BaseActivity {
    public static final String TAG = "RegisterGenderActivity";
    private ImageView imgCheckMale;
    private ImageView imgCheckFemale;
    private ImageView imgCheckOther;
    private String phoneNumber;
    private String verificationMethod;
    private String firstName;
    private String lastName;
    private String gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gender);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        verificationMethod = getIntent().getStringExtra("verificationMethod");
        firstName = getIntent().getStringExtra("firstName");
        lastName = getIntent().getStringExtra("lastName");
        // Default choice, so gender is never null when updateView or gotoNextRegistration reads
        // it, and Continue works without any tap.
        gender = "Male";
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        LinearLayout layoutMale = findViewById(R.id.layout_male);
        LinearLayout layoutFemale = findViewById(R.id.layout_female);
        LinearLayout layoutOther = findViewById(R.id.layout_other);
        imgCheckMale = findViewById(R.id.img_check_male);
        imgCheckFemale = findViewById(R.id.img_check_female);
        imgCheckOther = findViewById(R.id.img_check_other);
        layoutMale.setOnClickListener(this);
        layoutFemale.setOnClickListener(this);
        layoutOther.setOnClickListener(this);

        View btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        // Called once after the views are found so the default shows as checked before any tap.
        updateView();
    }

    /**
     * Exactly one icon shows ic_check_done, because gender always equals one of the three literals
     * compared here. For example, after a tap on the Female row, the Male and Other icons show
     * ic_check_empty.
     */
    private void updateView() {
        imgCheckMale.setImageResource(gender.equals("Male")?R.drawable.ic_check_done : R.drawable.ic_check_empty);
        imgCheckFemale.setImageResource(gender.equals("Female")?R.drawable.ic_check_done : R.drawable.ic_check_empty);
        imgCheckOther.setImageResource(gender.equals("Other")?R.drawable.ic_check_done : R.drawable.ic_check_empty);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.layout_male) {
            gender = "Male";
            updateView();
        } else if (id == R.id.layout_female) {
            gender = "Female";
            updateView();
        } else if (id == R.id.layout_other) {
            gender = "Other";
            updateView();
        } else if (id == R.id.btn_continue) {
            gotoNextRegistration();
        }
    }

    private void gotoNextRegistration() {
        // Reads the same "profile_email" flag as RegisterLastNameActivity. When it is unset or
        // false, the email step is skipped and email reaches the password screen as null.
        boolean isEmailProfile = CachedData.getBoolean("profile_email", false);
        Intent intent;
        if(isEmailProfile) {
            intent = new Intent(this, RegisterEmailActivity.class);
        } else {
            intent = new Intent(this, RegisterPasswordActivity.class);
        }
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        intent.putExtra("gender", gender);
        startActivity(intent);
    }
}
