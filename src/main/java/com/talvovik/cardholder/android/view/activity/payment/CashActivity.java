/*
 * Shows the cash layout with a toolbar whose navigation action closes the screen; it holds no
 * state and makes no requests.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class CashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);

        initUI();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The lambda passed to BaseActivity's setActionBar handles the toolbar's navigation action
        // by finishing the screen.
        setActionBar(toolbar, false, true, v -> finish());
    }
}
