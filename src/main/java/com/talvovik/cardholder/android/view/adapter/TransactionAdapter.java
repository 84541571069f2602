/*
 * Renders Transaction entries as row_transaction rows for TransactionsFragment. Type and status
 * choose the type icon, and status alone chooses black or red text. Status, type and transaction
 * number together decide whether the QR code and cancel buttons show. Tapping either button hands
 * the row's Transaction back to the fragment through showTransactionQRCode or revertTransaction,
 * so the adapter changes no data itself. Rows are recycled through a Holder kept in the view's
 * tag.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.fragment.TransactionsFragment;

import java.util.List;

public class TransactionAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Receives the button taps; the adapter only passes the tapped Transaction along.
     */
    private final TransactionsFragment fragment;
    private final List<Transaction> arrTransactions;

    public TransactionAdapter(Context mContext, TransactionsFragment fragment, List<Transaction> arrTransactions) {
        this.mContext = mContext;
        this.fragment = fragment;
        this.arrTransactions = arrTransactions;
    }

    @Override
    public int getCount() {
        return arrTransactions.size();
    }

    @Override
    public Transaction getItem(int i) {
        return arrTransactions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Holder viewHolder;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(viewGroup.getContext());
            view = vi.inflate(R.layout.row_transaction, null);

            viewHolder = new Holder();

            viewHolder.imgTransactionType = view.findViewById(R.id.img_transaction_type);
            viewHolder.txtTransactionType = view.findViewById(R.id.txt_transaction_type);
            viewHolder.txtDevName = view.findViewById(R.id.txt_dev_name);
            viewHolder.txtTransactionUid = view.findViewById(R.id.txt_transaction_number);
            viewHolder.txtDatetime = view.findViewById(R.id.txt_datetime);
            viewHolder.txtBalance = view.findViewById(R.id.txt_balance);
            viewHolder.txtPromo = view.findViewById(R.id.txt_promo);
            viewHolder.imgCancelTransaction = view.findViewById(R.id.img_cancel_transaction);
            viewHolder.imgTransactionQRCode = view.findViewById(R.id.img_transaction_qr_code);
            viewHolder.view = view;
            view.setTag(viewHolder);

        } else {
            viewHolder = (Holder) view.getTag();
        }
        final Transaction data = getItem(i);
        // A null entry returns the row as it was, keeping any content from an earlier bind.
        if (data == null) {
            return view;
        }

        viewHolder.txtTransactionType.setText(data.getTypeString(mContext));
        // For balance, sale and tip, a CREATED status gives the black icon and any other status
        // the red one. Refund and transfer always use the red minus whatever the status.
        switch (data.type) {
            case Transaction.TYPE_BALANCE:
                if (data.status == Transaction.TRANSACTION_CREATED) {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_plus_black);
                } else {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_plus_red);
                }
                break;
            case Transaction.TYPE_SALE:
                if (data.status == Transaction.TRANSACTION_CREATED) {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_sale_black);
                } else {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_sale_red);
                }
                break;
            case Transaction.TYPE_REFUND:
            case Transaction.TYPE_TRANSFER:
                viewHolder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                break;
            case Transaction.TYPE_TIP: {
                if (data.status == Transaction.TRANSACTION_CREATED) {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_tips_black);
                } else {
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_tips_red);
                }
                break;
            }
        }
        viewHolder.txtDevName.setText(data.operator_name);
        viewHolder.txtTransactionUid.setText(data.trans_number);
        viewHolder.txtDatetime.setText(data.created_time);
        // Balance goes through getCurrencySmall and promo through getCurrencyNumber, so the two
        // amounts are formatted by different helpers.
        viewHolder.txtBalance.setText(StringHelper.getCurrencySmall(data.balance));
        viewHolder.txtPromo.setText(StringHelper.getCurrencyNumber(data.promo));

        // GONE rather than INVISIBLE, so a row without promo gives the promo text no space.
        if (data.promo == 0) {
            viewHolder.txtPromo.setVisibility(View.GONE);
        } else {
            viewHolder.txtPromo.setVisibility(View.VISIBLE);
        }
        // Canceled and removed transactions turn all six texts red; any other status keeps them
        // black. For example, a sale with status REMOVED gets red text and the red sale icon, yet
        // still shows both buttons, because only CANCELED hides them below.
        if (data.status != Transaction.TRANSACTION_CANCELED && data.status != Transaction.TRANSACTION_REMOVED) {
            viewHolder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.txtDevName.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            viewHolder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtDevName.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.red));
        }
        // INVISIBLE keeps the space the buttons take in the layout.
        if (data.status == Transaction.TRANSACTION_CANCELED) {
            viewHolder.imgTransactionQRCode.setVisibility(View.INVISIBLE);
            viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
        } else {
            // Balance transactions never get a QR button; cancel is offered only for balance, sale
            // and tip.
            viewHolder.imgTransactionQRCode.setVisibility(data.type != Transaction.TYPE_BALANCE ? View.VISIBLE : View.INVISIBLE);
            if (data.type == Transaction.TYPE_BALANCE || data.type == Transaction.TYPE_SALE || data.type == Transaction.TYPE_TIP) {
                viewHolder.imgCancelTransaction.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
            }
        }
        // Applied last, so a transaction number of nine zeros hides both buttons whatever the
        // status and type checks above decided.
        if (data.trans_number.equals("000000000")) {
            viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
            viewHolder.imgTransactionQRCode.setVisibility(View.INVISIBLE);
        }

        // Listeners are set on every bind so a recycled row's buttons act on the Transaction it
        // now shows, not on one it showed before.
        viewHolder.imgTransactionQRCode.setOnClickListener(view1 -> fragment.showTransactionQRCode(data));

        viewHolder.imgCancelTransaction.setOnClickListener(view1 -> fragment.revertTransaction(data));

        view.setTag(viewHolder);

        return view;
    }


    static class Holder {
        ImageView imgTransactionType;
        TextView txtTransactionType;
        TextView txtDevName;
        TextView txtTransactionUid;
        TextView txtDatetime;
        TextView txtBalance;
        TextView txtPromo;
        ImageView imgCancelTransaction;
        ImageView imgTransactionQRCode;
        /**
         * Root of the row, kept alongside its child views.
         */
        View view;
    }

}
