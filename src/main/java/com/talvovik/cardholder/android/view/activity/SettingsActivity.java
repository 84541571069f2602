/*
 * Lets the user view and change a tip percentage kept in CachedData under "predefined_tip". The
 * value is loaded once in onCreate, defaulting to 0, and shown with a percent sign, e.g. 15
 * becomes "15%". The change button opens a percentage dialog. Confirming it updates the field, the
 * label and the cache together, so the screen and the stored value stay equal.
 */
package com.talvovik.cardholder.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class SettingsActivity extends BaseActivity {
    private int tipPercentage;
    private TextView tvPredefinedTip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initVariable();
        initUI();
    }

    private void initVariable() {
        this.tipPercentage = CachedData.getInt("predefined_tip", 0);
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation callback just closes the screen; nothing needs saving there because each
        // confirmed change is stored at once.
        setActionBar(toolbar, false, true, v -> finish());

        (tvPredefinedTip = findViewById(R.id.tv_predefined_tip)).setText(tipPercentage + "%");

        (findViewById(R.id.btn_change)).setOnClickListener(this);
    }

    private void showPredefinedTipDlg() {
        // The dialog is seeded with the current percentage.
        DialogUtil.AskPercentageDialog(this, tipPercentage, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                // The confirm data must be an Integer; any other type makes this cast throw
                // ClassCastException, and null throws NullPointerException on unboxing.
                tipPercentage = (int) data;
                tvPredefinedTip.setText(tipPercentage + "%");
                // Stored after the label changes; later visits read it back in initVariable.
                CachedData.setInt("predefined_tip", tipPercentage);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_change) {
            showPredefinedTipDlg();
        }
    }
}
