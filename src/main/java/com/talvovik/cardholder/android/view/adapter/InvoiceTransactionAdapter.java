/*
 * Lists transactions for an invoice screen. Each row shows a type icon, uid, time, balance, promo
 * amount and token count, and the row turns red when the transaction is canceled or removed. A
 * checkbox is visible only for sales that are neither canceled nor incomplete and that have items.
 * It is enabled only when the transaction's uid is absent from the given id list and at least one
 * item qualifies. A user toggle is reported to the activity through selectTransaction and is also
 * stored in the transaction's is_checked, so the check survives row recycling.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.model.TransactionItem;
import com.talvovik.cardholder.android.view.activity.refund.InvoiceActivity;

import java.util.List;

public class InvoiceTransactionAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Receives selectTransaction with the uid and new checked state each time the user toggles a
     * checkbox.
     */
    private InvoiceActivity activity;
    private final List<Transaction> arrTransactions;
    /**
     * Compared with each transaction's uid. A match keeps that row's checkbox disabled.
     */
    private final List<String> invoiceSalesIds;

    public InvoiceTransactionAdapter(Context context, InvoiceActivity activity, List<Transaction> arrTransactions, List<String> salesIds) {
        mContext = context;
        this.activity = activity;
        this.arrTransactions = arrTransactions;
        invoiceSalesIds = salesIds;
    }

    @Override
    public int getCount() {
        return arrTransactions.size();
    }

    @Override
    public Transaction getItem(int position) {
        return arrTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_invoice_transaction, null);
            holder = new Holder();

            holder.checkBox = convertView.findViewById(R.id.checkbox);
            holder.imgTransactionType = convertView.findViewById(R.id.img_transaction_type);
            holder.txtTransactionType = convertView.findViewById(R.id.txt_transaction_type);
            holder.txtTransactionUid = convertView.findViewById(R.id.txt_transaction_number);
            holder.txtDatetime = convertView.findViewById(R.id.txt_datetime);
            holder.txtBalance = convertView.findViewById(R.id.txt_balance);
            holder.llPromo = convertView.findViewById(R.id.ll_promo);
            holder.imgPromo = convertView.findViewById(R.id.img_promo);
            holder.txtPromo = convertView.findViewById(R.id.txt_promo);
            holder.llToken = convertView.findViewById(R.id.ll_token);
            holder.imgToken = convertView.findViewById(R.id.img_token);
            holder.txtToken = convertView.findViewById(R.id.txt_token);

            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Transaction transaction = arrTransactions.get(position);
        if (transaction == null) {
            return convertView;
        }

        // Its count() sets the token text and decides whether the token section is shown.
        TokenAmount tokenAmount = new TokenAmount(transaction.token_detail);
        // Every bind starts the checkbox hidden, disabled and without the listener of the row it
        // showed before, so a reused row keeps none of its old state; later steps only turn it on.
        holder.checkBox.setVisibility(View.INVISIBLE);
        holder.checkBox.setEnabled(false);
        holder.checkBox.setOnCheckedChangeListener(null);
        // Set while no checked-change listener is attached, so restoring the stored state does not
        // report a selection to the activity.
        holder.checkBox.setChecked(transaction.is_checked);
        // Copies the box's new state into the transaction and redraws, so the flag is what later
        // binds restore.
        holder.checkBox.setOnClickListener(v -> {
            transaction.is_checked = holder.checkBox.isChecked();
            notifyDataSetChanged();
        });

        // An item qualifies if it is invoicable or its product_uid contains "OTHER_PRODUCT". For
        // example, items with product_uid "X" (not invoicable) and "OTHER_PRODUCT_1" enable the
        // box through the second item. Null or empty items leave it disabled.
        if (!invoiceSalesIds.contains(transaction.uid) &&
                transaction.items != null && transaction.items.size() > 0) {
            for (TransactionItem item : transaction.items) {
                if (item.product_invoicable
                        || (!StringHelper.isEmpty(item.product_uid)
                        && item.product_uid.contains("OTHER_PRODUCT"))) {
                    holder.checkBox.setEnabled(true);
                    break;
                }
            }
        }

        // The label text comes from the transaction itself, given the context.
        holder.txtTransactionType.setText(transaction.getTypeString(mContext));

        // For types 1, 2 and 3, status 1 gives the black icon and any other status gives the red
        // one. A type or status not handled here shows no icon.
        holder.imgTransactionType.setImageDrawable(null);
        switch (transaction.type) {
            case Transaction.TYPE_BALANCE:
                if (transaction.status == Transaction.TRANSACTION_CREATED) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_plus_black);
                } else {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_plus_red);
                }
                break;
            case Transaction.TYPE_SALE:
                if (transaction.status == Transaction.TRANSACTION_CREATED) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_sale_black);
                } else {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_sale_red);
                }
                // The checkbox is shown only here. For other types it stays invisible even if the
                // loop above enabled it.
                if (transaction.status != Transaction.TRANSACTION_CANCELED &&
                        transaction.status != Transaction.TRANSACTION_INCOMPLETE) {
                    if (transaction.items != null && transaction.items.size() > 0) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Transaction.TYPE_TIP:
                if (transaction.status == Transaction.TRANSACTION_CREATED) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_tips_black);
                } else {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_tips_red);
                }
                break;
            // Refunds always get the red minus icon, whatever their status.
            case Transaction.TYPE_REFUND:
                holder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                break;
            // An added status shows the black plus icon, while removed or created show the red
            // minus icon.
            case Transaction.TYPE_TRANSFER:
                if (transaction.status == Transaction.TRANSACTION_ADDED) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_plus_black);
                } else if (transaction.status == Transaction.TRANSACTION_REMOVED ||
                        transaction.status == Transaction.TRANSACTION_CREATED) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                }
                break;
            case Transaction.TYPE_DONATION:
                // Donations always get the red minus icon, whatever their status.
                holder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                break;
        }

        holder.txtTransactionUid.setText(transaction.uid);

        // The created_time string is shown as it is, with no formatting.
        holder.txtDatetime.setText(transaction.created_time);
        // Balance and promo go through different formatters, getCurrencySmall and
        // getCurrencyNumber.
        holder.txtBalance.setText(StringHelper.getCurrencySmall(transaction.balance));
        holder.txtPromo.setText(StringHelper.getCurrencyNumber(transaction.promo));
        holder.txtToken.setText(String.valueOf(tokenAmount.count()));

        // The promo section is hidden only when promo is exactly 0, so a negative promo is still
        // shown.
        if (transaction.promo == 0) {
            holder.llPromo.setVisibility(View.GONE);
        } else {
            holder.llPromo.setVisibility(View.VISIBLE);
        }

        // The token section is hidden when the count from token_detail is 0.
        if (tokenAmount.count() == 0) {
            holder.llToken.setVisibility(View.GONE);
        } else {
            holder.llToken.setVisibility(View.VISIBLE);
        }

        // Both branches set every color and both icons, so a recycled row never keeps the red
        // styling of a canceled transaction it showed before.
        if (transaction.status == Transaction.TRANSACTION_CANCELED ||
                transaction.status == Transaction.TRANSACTION_REMOVED) {
            holder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.txtToken.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.imgPromo.setImageResource(R.drawable.ic_promo_red);
            holder.imgToken.setImageResource(R.drawable.ic_token_red);
        } else {
            holder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.txtToken.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.imgPromo.setImageResource(R.drawable.ic_promo);
            holder.imgToken.setImageResource(R.drawable.ic_token);
        }

        // Attached last, after setChecked, so only user toggles after this bind reach the
        // activity. The rebind caused by notifyDataSetChanged removes this listener again before
        // restoring the state.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                activity.selectTransaction(transaction.uid, isChecked)
        );

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only on inflation.
     */
    static class Holder {
        CheckBox checkBox;
        ImageView imgTransactionType;
        TextView txtTransactionType;
        TextView txtTransactionUid;
        TextView txtDatetime;
        TextView txtBalance;
        LinearLayout llPromo;
        ImageView imgPromo;
        TextView txtPromo;
        LinearLayout llToken;
        ImageView imgToken;
        TextView txtToken;
        View view;
    }
}
