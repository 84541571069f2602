package com.talvovik.cardholder.android.view.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Click listener holding eleven fixed values. On each click it forwards them, plus the clicked
 * view, to a static AccountFragment method in exactly this order.
 */
public final class AccountFragment$$ExternalSyntheticLambda24 implements View.OnClickListener {
    public final AccountFragment f$0;
    public final List f$1;
    public final List f$2;
    public final TextView f$3;
    public final TextView f$4;
    public final CheckBox f$5;
    public final CheckBox f$6;
    public final CheckBox f$7;
    public final List f$8;
    public final CheckBox f$9;
    /**
     * The long[] is shared by reference, so element changes made on one click remain for the next.
     */
    public final long[] f$10;

    public AccountFragment$$ExternalSyntheticLambda24(AccountFragment accountFragment, List list, List list2, TextView textView, TextView textView2, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, List list3, CheckBox checkBox4, long[] longArray) {
        this.f$0 = accountFragment;
        this.f$1 = list;
        this.f$2 = list2;
        this.f$3 = textView;
        this.f$4 = textView2;
        this.f$5 = checkBox;
        this.f$6 = checkBox2;
        this.f$7 = checkBox3;
        this.f$8 = list3;
        this.f$9 = checkBox4;
        this.f$10 = longArray;
    }

    @Override
    public final void onClick(View view) {
        AccountFragment.$r8$lambda$sTtO0dwng_8bQYeVkNAbHGc_cYs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
