/*
 * Displays a mixed list of Transaction and PATransfer objects for TransactionsFragment in
 * row_transaction rows, using two view types so each kind is recycled separately. Transaction rows
 * follow TransactionAdapter's styling, with extra cases for transfer and donation types. Their
 * promo and token blocks collapse when zero, and the promo and token icons turn red for canceled
 * or removed transactions. PATransfer rows show the ticket name, status, uid, time and amounts
 * with a fixed access icon and no action buttons. Taps on a Transaction row's QR or cancel button
 * pass that Transaction to the fragment.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.fragment.TransactionsFragment;

import java.util.List;

public class TransactionTransferAdapter extends BaseAdapter {

    private final Context mContext;
    private final TransactionsFragment fragment;
    /**
     * An element is either a Transaction or, in every other case, treated as a PATransfer and cast
     * to it in getView.
     */
    private final List<Object> arrData;

    public TransactionTransferAdapter(Context mContext, TransactionsFragment fragment, List<Object> arrData) {
        this.mContext = mContext;
        this.fragment = fragment;
        this.arrData = arrData;
    }

    @Override
    public int getCount() {
        return arrData.size();
    }

    @Override
    public Object getItem(int i) {
        return arrData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // AbsListView keeps recycled rows per view type, so a convertView passed to getView came
        // from an item of the same type. A null element fails instanceof and gets type 1.
        if (getItem(position) instanceof Transaction) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        Holder viewHolder;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(viewGroup.getContext());
            // Both types inflate row_transaction and build the same Holder; the type only decides
            // how the row is filled in.
            view = vi.inflate(R.layout.row_transaction, null);

            viewHolder = new Holder();

            viewHolder.imgTransactionType = view.findViewById(R.id.img_transaction_type);
            viewHolder.txtTransactionType = view.findViewById(R.id.txt_transaction_type);
            viewHolder.txtDevName = view.findViewById(R.id.txt_dev_name);
            viewHolder.txtTransactionUid = view.findViewById(R.id.txt_transaction_number);
            viewHolder.txtDatetime = view.findViewById(R.id.txt_datetime);
            viewHolder.txtBalance = view.findViewById(R.id.txt_balance);

            viewHolder.llPromo = view.findViewById(R.id.ll_promo);
            viewHolder.imgPromo = view.findViewById(R.id.img_promo);
            viewHolder.txtPromo = view.findViewById(R.id.txt_promo);

            viewHolder.llToken = view.findViewById(R.id.ll_token);
            viewHolder.imgToken = view.findViewById(R.id.img_token);
            viewHolder.txtToken = view.findViewById(R.id.txt_token);

            viewHolder.imgCancelTransaction = view.findViewById(R.id.img_cancel_transaction);
            viewHolder.imgTransactionQRCode = view.findViewById(R.id.img_transaction_qr_code);
            viewHolder.view = view;
            view.setTag(viewHolder);

        } else {
            viewHolder = (Holder) view.getTag();
        }

        // A null element returns the row unchanged once its Holder exists.
        if (getItem(i) == null) {
            return view;
        }

        if (type == 0) {
            final Transaction data = (Transaction) getItem(i);
            // Token totals come from token_detail; count() drives both the token text and whether
            // the token block is shown.
            TokenAmount tokenAmount = new TokenAmount(data.token_detail);

            viewHolder.txtTransactionType.setText(data.getTypeString(mContext));
            // Unlike TransactionAdapter, type 5 depends on status. Status 9 or 1 gives the red
            // minus, status 10 the black plus, and other statuses show no icon. Type 9 always gets
            // the red minus.
            viewHolder.imgTransactionType.setImageDrawable(null);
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
                // Refund alone takes the red minus here; transfer has its own status-dependent
                // case below.
                case Transaction.TYPE_REFUND:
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
                case Transaction.TYPE_TRANSFER:
                    if (data.status == Transaction.TRANSACTION_REMOVED
                            || data.status == Transaction.TRANSACTION_CREATED) {
                        viewHolder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                    } else if (data.status == Transaction.TRANSACTION_ADDED) {
                        viewHolder.imgTransactionType.setImageResource(R.drawable.ic_plus_black);
                    }
                    break;
                // Donations always show the red minus.
                case Transaction.TYPE_DONATION:
                    viewHolder.imgTransactionType.setImageResource(R.drawable.ic_minus_red);
                    break;
            }
            viewHolder.txtDevName.setText(data.operator_name);
            viewHolder.txtTransactionUid.setText(data.trans_number);
            viewHolder.txtDatetime.setText(data.created_time);
            viewHolder.txtBalance.setText(StringHelper.getCurrencySmall(data.balance));
            viewHolder.txtPromo.setText(StringHelper.getCurrencyNumber(data.promo));
            // For example, a token count of 3 shows "3" and keeps llToken visible; a count of 0
            // makes the whole block GONE.
            viewHolder.txtToken.setText(String.valueOf(tokenAmount.count()));

            // The whole promo block, icon included, collapses when promo is zero, rather than only
            // the text as in TransactionAdapter.
            if (data.promo == 0) {
                viewHolder.llPromo.setVisibility(View.GONE);
            } else {
                viewHolder.llPromo.setVisibility(View.VISIBLE);
            }
            if (tokenAmount.count() == 0) {
                viewHolder.llToken.setVisibility(View.GONE);
            } else {
                viewHolder.llToken.setVisibility(View.VISIBLE);
            }
            // Besides the text colors, the promo and token icons switch between normal and red
            // drawables under the same status test.
            if (data.status != Transaction.TRANSACTION_CANCELED && data.status != Transaction.TRANSACTION_REMOVED) {
                viewHolder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtDevName.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.txtToken.setTextColor(mContext.getResources().getColor(R.color.black));
                viewHolder.imgPromo.setImageResource(R.drawable.ic_promo);
                viewHolder.imgToken.setImageResource(R.drawable.ic_token);
            } else {
                viewHolder.txtTransactionType.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtDevName.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtTransactionUid.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtDatetime.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtBalance.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtPromo.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.txtToken.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.imgPromo.setImageResource(R.drawable.ic_promo_red);
                viewHolder.imgToken.setImageResource(R.drawable.ic_token_red);
            }
            // Same button rules as TransactionAdapter: CANCELED hides both, balance never gets the
            // QR button, and cancel appears only for balance, sale and tip. So transfer, refund
            // and donation rows show the QR button but not cancel.
            if (data.status == Transaction.TRANSACTION_CANCELED) {
                viewHolder.imgTransactionQRCode.setVisibility(View.INVISIBLE);
                viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.imgTransactionQRCode.setVisibility(data.type != Transaction.TYPE_BALANCE ? View.VISIBLE : View.INVISIBLE);
                if (data.type == Transaction.TYPE_BALANCE || data.type == Transaction.TYPE_SALE || data.type == Transaction.TYPE_TIP) {
                    viewHolder.imgCancelTransaction.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
                }
            }
            // Overrides the checks above for the nine-zero transaction number.
            if (data.trans_number.equals("000000000")) {
                viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
                viewHolder.imgTransactionQRCode.setVisibility(View.INVISIBLE);
            }

            // Reassigned on each bind so a recycled row acts on the Transaction it currently
            // shows.
            viewHolder.imgTransactionQRCode.setOnClickListener(view1 -> fragment.showTransactionQRCode(data));

            viewHolder.imgCancelTransaction.setOnClickListener(view1 -> fragment.revertTransaction(data));
        } else if (type == 1) {
            // Any non-Transaction element reaches this cast; one that is not a PATransfer throws
            // ClassCastException here.
            final PATransfer data = (PATransfer) getItem(i);
            viewHolder.txtTransactionType.setText(data.ticket_name);
            // Every PATransfer row uses the same access icon, whatever its fields.
            viewHolder.imgTransactionType.setImageResource(R.drawable.ic_menu_access);
            // The operator-name slot holds the transfer's status text.
            viewHolder.txtDevName.setText(data.status);
            viewHolder.txtTransactionUid.setText(data.uid);
            viewHolder.txtDatetime.setText(data.create_time);
            viewHolder.txtBalance.setText(StringHelper.getCurrencySmall(data.balance));
            // Colors and the promo block's visibility are never changed on this branch, so they
            // keep the layout's values, since these rows are reused only for other PATransfer
            // rows.
            viewHolder.txtPromo.setText(StringHelper.getCurrencyNumber(data.promo_balance));
            // Token counts are not shown for transfers.
            viewHolder.llToken.setVisibility(View.GONE);


            // Neither action button is offered for a PATransfer row.
            viewHolder.imgCancelTransaction.setVisibility(View.INVISIBLE);
            viewHolder.imgTransactionQRCode.setVisibility(View.INVISIBLE);
        }
        // Re-tags the row; a newly inflated row was already tagged when its Holder was built.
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

        /**
         * Container for the promo icon and text, hidden as a whole when promo is zero.
         */
        LinearLayout llPromo;
        ImageView imgPromo;
        TextView txtPromo;

        /**
         * Container for the token icon and count, hidden when the token count is zero and on every
         * PATransfer row.
         */
        LinearLayout llToken;
        ImageView imgToken;
        TextView txtToken;

        ImageView imgCancelTransaction;
        ImageView imgTransactionQRCode;
        View view;
    }

}
