/*
 * Binds the fragment, the share input fields, labels, check boxes, lists and a shared long[]
 * counter at construction. On each click it forwards them unchanged into the static
 * AccountFragment.onShareSendClick. Lists and the array are kept by reference, so their contents
 * can differ between clicks while the references stay fixed.
 */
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
public final class ShareSendClickListener implements View.OnClickListener {
    public final AccountFragment accountFragment;
    /**
     * The EditText views themselves are kept, not their text, so any text the handler reads is
     * what is in the field when the click happens.
     */
    public final EditText edtShareBalance;
    public final TextView txtShareToken;
    public final TextView txtShareAccess;
    public final EditText edtSharePromo;
    /**
     * Only the array reference is final. Changes to its elements persist across clicks and are
     * seen by every holder of the same array.
     */
    public final long[] selectedCount;
    public final List selectedTokens;
    public final List selectedTickets;
    public final TextView txtSelected;
    public final CheckBox checkShareBalance;
    public final CheckBox checkSharePromo;
    public final List shareOptions;
    public final CheckBox checkShareToken;
    public final CheckBox checkShareAccess;

    /**
     * No argument is validated. Nulls are stored and passed on to the handler at click time.
     */
    public ShareSendClickListener(AccountFragment accountFragment, EditText edtShareBalance, TextView txtShareToken, TextView txtShareAccess, EditText edtSharePromo, long[] selectedCount, List selectedTokens, List selectedTickets, TextView txtSelected, CheckBox checkShareBalance, CheckBox checkSharePromo, List shareOptions, CheckBox checkShareToken, CheckBox checkShareAccess) {
        this.accountFragment = accountFragment;
        this.edtShareBalance = edtShareBalance;
        this.txtShareToken = txtShareToken;
        this.txtShareAccess = txtShareAccess;
        this.edtSharePromo = edtSharePromo;
        this.selectedCount = selectedCount;
        this.selectedTokens = selectedTokens;
        this.selectedTickets = selectedTickets;
        this.txtSelected = txtSelected;
        this.checkShareBalance = checkShareBalance;
        this.checkSharePromo = checkSharePromo;
        this.shareOptions = shareOptions;
        this.checkShareToken = checkShareToken;
        this.checkShareAccess = checkShareAccess;
    }

    @Override
    public final void onClick(View view) {
        // selectedCount sits sixth here but last in the row listener. Four CheckBoxes, three Lists
        // and three TextViews share types, so a swapped pair still compiles. Keep this order
        // matched to onShareSendClick's parameters, with the clicked view appended last.
        AccountFragment.onShareSendClick(this.accountFragment, this.edtShareBalance, this.txtShareToken, this.txtShareAccess, this.edtSharePromo, this.selectedCount, this.selectedTokens, this.selectedTickets, this.txtSelected, this.checkShareBalance, this.checkSharePromo, this.shareOptions, this.checkShareToken, this.checkShareAccess, view);
    }
}
