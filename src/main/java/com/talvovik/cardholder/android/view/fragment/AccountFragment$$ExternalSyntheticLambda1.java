package com.talvovik.cardholder.android.view.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Click listener that holds fourteen values fixed when it is created. On each click it passes all
 * of them, plus the clicked view, to a static AccountFragment method. The argument order must
 * match that method's parameter list.
 */
public final class AccountFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final AccountFragment f$0;
    public final EditText f$1;
    public final TextView f$2;
    public final TextView f$3;
    public final EditText f$4;
    /**
     * Only the array reference is final. Changes to its elements persist across clicks and are
     * seen by every holder of the same array.
     */
    public final long[] f$5;
    public final List f$6;
    public final List f$7;
    public final TextView f$8;
    public final CheckBox f$9;
    public final CheckBox f$10;
    public final List f$11;
    public final CheckBox f$12;
    public final CheckBox f$13;

    public AccountFragment$$ExternalSyntheticLambda1(AccountFragment accountFragment, EditText editText, TextView textView, TextView textView2, EditText editText2, long[] longArray, List list, List list2, TextView textView3, CheckBox checkBox, CheckBox checkBox2, List list3, CheckBox checkBox3, CheckBox checkBox4) {
        this.f$0 = accountFragment;
        this.f$1 = editText;
        this.f$2 = textView;
        this.f$3 = textView2;
        this.f$4 = editText2;
        this.f$5 = longArray;
        this.f$6 = list;
        this.f$7 = list2;
        this.f$8 = textView3;
        this.f$9 = checkBox;
        this.f$10 = checkBox2;
        this.f$11 = list3;
        this.f$12 = checkBox3;
        this.f$13 = checkBox4;
    }

    @Override
    public final void onClick(View view) {
        AccountFragment.$r8$lambda$r3TJX_jSGxSo3QgUJQM7TZPJZVI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
