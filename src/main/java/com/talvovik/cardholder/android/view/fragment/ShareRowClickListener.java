/*
 * Captures one share row's fragment, lists, labels and check boxes when it is built, then replays
 * them on every click into the static AccountFragment.onShareRowClick. The lists and the long[]
 * counter are stored by reference, not copied, so the handler works on the same objects other code
 * holds.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Click listener holding eleven fixed values. On each click it forwards them, plus the clicked
 * view, to a static AccountFragment method in exactly this order.
 */
public final class ShareRowClickListener implements View.OnClickListener {
    /**
     * The fields are public but final, so outside code can read them but none can be reassigned
     * after construction.
     */
    public final AccountFragment accountFragment;
    public final List items;
    public final List selectedRow;
    public final TextView txtRow;
    public final TextView txtSelected;
    public final CheckBox checkShareBalance;
    public final CheckBox checkSharePromo;
    public final CheckBox checkRow;
    public final List selectedOther;
    public final CheckBox checkOther;
    /**
     * The long[] is shared by reference, so element changes made on one click remain for the next.
     */
    public final long[] selectedCount;

    /**
     * Each argument is stored as given, with no null checks, so a null here reaches the handler
     * unchanged on the first click.
     */
    public ShareRowClickListener(AccountFragment accountFragment, List items, List selectedRow, TextView txtRow, TextView txtSelected, CheckBox checkShareBalance, CheckBox checkSharePromo, CheckBox checkRow, List selectedOther, CheckBox checkOther, long[] selectedCount) {
        this.accountFragment = accountFragment;
        this.items = items;
        this.selectedRow = selectedRow;
        this.txtRow = txtRow;
        this.txtSelected = txtSelected;
        this.checkShareBalance = checkShareBalance;
        this.checkSharePromo = checkSharePromo;
        this.checkRow = checkRow;
        this.selectedOther = selectedOther;
        this.checkOther = checkOther;
        this.selectedCount = selectedCount;
    }

    @Override
    public final void onClick(View view) {
        // Three Lists and four CheckBoxes share types, so swapping two of them still compiles. The
        // order must be checked by hand against onShareRowClick, with the clicked view always
        // last.
        AccountFragment.onShareRowClick(this.accountFragment, this.items, this.selectedRow, this.txtRow, this.txtSelected, this.checkShareBalance, this.checkSharePromo, this.checkRow, this.selectedOther, this.checkOther, this.selectedCount, view);
    }
}
