/*
 * Shows a no-access screen whose close button finishes the activity, returning to whatever screen
 * started it.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.os.Bundle;
import android.widget.Button;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class NoAccessActivity extends BaseActivity {
    public static final String TAG = "NoAccessActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_access);
        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> finish());
    }
}
