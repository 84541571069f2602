/*
 * Lets the user pick an automatic tip percentage and shows today's tip total and that total as a
 * percentage of today's sales. Selection state lives in two fields: a button index (autoTipType)
 * and the percentage it stands for (tipPercentage). Every change goes through setTipType, which
 * repaints the buttons and saves the percentage under "auto_tip" in CachedData. On creation the
 * saved value is read back through setTipPercentage, which maps it to a preset button or to
 * "Other".
 */
package com.talvovik.cardholder.android.view.activity.tip;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class AutoTipActivity extends BaseActivity  {

    /**
     * Percentage that gets saved. For presets it is derived from autoTipType. For "Other" it holds
     * the custom value set before setTipType runs.
     */
    private int tipPercentage;
    /**
     * Button index: 0 Off, 1 10%, 2 15%, 3 20%, 4 Other. It starts at 0 until onCreate restores
     * the saved value.
     */
    private int autoTipType;
    /**
     * Read once in initVariable and not refreshed while the screen is open.
     */
    private long totalTipBalance;
    private long totalSaleBalance;
    private Button btnTipOff;
    private Button btnTip10Percent;
    private Button btnTip15Percent;
    private Button btnTip20Percent;
    private Button btnTipOther;

    private TextView tvTotalTip;
    private TextView tvTipPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_tip);

        initVariable();
        initUI();

        // Must run after initUI, because setTipType repaints buttons that initUI looks up. If
        // nothing is cached, the default 0 selects Off.
        setTipPercentage(CachedData.getInt("auto_tip", 0));
    }

    private void initVariable() {
        totalTipBalance = DBManager.getInstance().getTodayTotalTipBalance();
        totalSaleBalance = DBManager.getInstance().getTodayTotalSaleBalance();

    }

    private void initUI() {
        setActionBar(findViewById(R.id.toolbar), false, true,
                view -> {
                    finish();
                });


        btnTipOff = findViewById(R.id.btn_tip_off);
        btnTip10Percent = findViewById(R.id.btn_tip_10_percent);
        btnTip15Percent = findViewById(R.id.btn_tip_15_percent);
        btnTip20Percent = findViewById(R.id.btn_tip_20_percent);
        btnTipOther = findViewById(R.id.btn_tip_other);

        tvTotalTip = findViewById(R.id.tv_total_tip);
        tvTipPercent = findViewById(R.id.tv_tip_percent);

        tvTotalTip.setText(StringHelper.getCurrencySmall(totalTipBalance));
        // The cast applies to the tip before dividing, so this is float division. With tip 1500
        // and sales 10000 it gives 0.15 × 100 = 15.0; integer division would give 0. When there
        // are no sales the guard shows 0 instead of dividing by zero.
        tvTipPercent.setText(StringHelper.getFloatPercentSmall(totalSaleBalance > 0 ? (float)totalTipBalance / totalSaleBalance * 100f : 0));

        // autoTipType is still 0 here, so Off is painted first. The restore in onCreate then
        // repaints the saved choice.
        setTipBg();

        findViewById(R.id.img_edit_tip).setOnClickListener(this);
        findViewById(R.id.card_add_more_tip).setOnClickListener(this);

        btnTipOff.setOnClickListener(this);
        btnTip10Percent.setOnClickListener(this);
        btnTip15Percent.setOnClickListener(this);
        btnTip20Percent.setOnClickListener(this);
        btnTipOther.setOnClickListener(this);
    }

    /**
     * Types 0–3 overwrite tipPercentage with their preset. Type 4 leaves it alone, so a custom
     * value already assigned by setTipPercentage survives and is what gets saved.
     */
    private void setTipType(int type) {
        autoTipType = type;
        if (type == 0) {
            tipPercentage = 0;
        } else if (type == 1) {
            tipPercentage = 10;
        } else if (type == 2) {
            tipPercentage = 15;
        } else if (type == 3) {
            tipPercentage = 20;
        }
        setTipBg();

        // Saved on every selection, including the initial restore, which writes back the value
        // just read.
        CachedData.setInt("auto_tip", tipPercentage);
    }

    /**
     * Exactly one button, the one matching autoTipType, gets the green background and white text.
     * The others are light gray with black text.
     */
    private void setTipBg() {
        btnTipOff.setBackgroundResource(autoTipType == 0 ? R.drawable.btn_round_green : R.drawable.btn_round_light_gray);
        btnTip10Percent.setBackgroundResource(autoTipType == 1 ? R.drawable.btn_round_green : R.drawable.btn_round_light_gray);
        btnTip15Percent.setBackgroundResource(autoTipType == 2 ? R.drawable.btn_round_green : R.drawable.btn_round_light_gray);
        btnTip20Percent.setBackgroundResource(autoTipType == 3 ? R.drawable.btn_round_green : R.drawable.btn_round_light_gray);
        btnTipOther.setBackgroundResource(autoTipType == 4 ? R.drawable.btn_round_green : R.drawable.btn_round_light_gray);

        btnTipOff.setTextColor(getResources().getColor(autoTipType == 0 ? R.color.white : R.color.black, getTheme()));
        btnTip10Percent.setTextColor(getResources().getColor(autoTipType == 1 ? R.color.white : R.color.black, getTheme()));
        btnTip15Percent.setTextColor(getResources().getColor(autoTipType == 2 ? R.color.white : R.color.black, getTheme()));
        btnTip20Percent.setTextColor(getResources().getColor(autoTipType == 3 ? R.color.white : R.color.black, getTheme()));
        btnTipOther.setTextColor(getResources().getColor(autoTipType == 4 ? R.color.white : R.color.black, getTheme()));
    }

    /**
     * Assigns the value first so that type 4 keeps it. For example, 12 matches no preset, goes to
     * type 4 and is saved as 12. An input of 15 goes to type 2 and is reset to the preset 15.
     */
    private void setTipPercentage(int percent) {
        tipPercentage = percent;
        if (percent == 0) {
            setTipType(0);
        } else if (percent == 10) {
            setTipType(1);
        } else if (percent == 15) {
            setTipType(2);
        } else if (percent == 20) {
            setTipType(3);
        } else {
            setTipType(4);
        }
    }

    private void showTipInputDlg() {
        // The dialog opens with the current percentage.
        DialogUtil.AskPercentageDialog(this, tipPercentage, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                // The cast unboxes data, so the dialog must deliver an Integer. Any other type
                // throws ClassCastException here.
                setTipPercentage((int)data);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_tip_off) {
            setTipType(0);
        } else if (v.getId() == R.id.btn_tip_10_percent) {
            setTipType(1);
        } else if (v.getId() == R.id.btn_tip_15_percent) {
            setTipType(2);
        } else if (v.getId() == R.id.btn_tip_20_percent) {
            setTipType(3);
        } else if (v.getId() == R.id.btn_tip_other) {
            // "Other" only opens the dialog. The selection changes only when the dialog confirms.
            showTipInputDlg();
        }
    }
}
