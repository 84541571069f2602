/*
 * Drives a picker whose first row is always the account balance and whose following rows are saved
 * cards. Because of that, the row count is the list size plus one, and card positions are shifted
 * by one. The balance row reads ChipData's shared instance each time it is bound. Card rows use
 * the same brand-icon, masked-number and expiry layout as the saved-card list. Tapping any row
 * passes its adapter position to the listener given to setOnItemClickListener, and position 0
 * means the balance.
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
import com.talvovik.cardholder.android.common.notify.ItemClickListener;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.Card;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.StripePaymentMethod;

import java.util.List;

public class SelectPaymentMethodAdapter extends BaseAdapter {
    private Context mContext;
    private List<StripePaymentMethod> paymentMethods;
    private ItemClickListener onItemClickListener;

    public SelectPaymentMethodAdapter(Context context, List<StripePaymentMethod> paymentMethods) {
        mContext = context;
        this.paymentMethods = paymentMethods;
    }

    @Override
    public int getCount() {
        // The extra row is the balance entry, so even an empty card list yields one row.
        return paymentMethods.size() + 1;
    }

    @Override
    public StripePaymentMethod getItem(int position) {
        // Position 0 is the balance and has no payment method; position 3 maps to paymentMethods
        // index 2.
        if (position == 0) return null;

        return paymentMethods.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_select_payment_method, null);

            holder = new Holder();

            holder.imgBrand = convertView.findViewById(R.id.img_brand);
            holder.txtCardNumber = convertView.findViewById(R.id.txt_card_number);
            holder.txtExpireDate = convertView.findViewById(R.id.txt_expired_date);

            // The row root is kept so the click listener below covers the whole row.
            holder.view = convertView;
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The balance comes from the ChipData singleton at bind time, so the amount shown is
        // whatever it held when the row was last drawn.
        if (position == 0) { // balance
            ChipData data = ChipData.getInstance();

            holder.imgBrand.setImageResource(R.drawable.ic_card_balance);
            holder.txtCardNumber.setText(R.string.balance);
            holder.txtExpireDate.setText(String.format(mContext.getString(R.string.available),
                    StringHelper.getCurrencySmall(data.balance)));
        } else {
            Card card = getItem(position).card;

            // Brand strings match exactly and case-sensitively; any other value gets the
            // unknown-card icon.
            switch (card.brand) {
                case "amex":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_amex);
                    break;
                case "diners":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_diners);
                    break;
                case "discover":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_discover);
                    break;
                case "jcb":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_jcb);
                    break;
                case "mastercard":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_mastercard);
                    break;
                case "unionpay":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_unionpay);
                    break;
                case "visa":
                    holder.imgBrand.setImageResource(R.drawable.ic_card_visa);
                    break;
                default:
                    holder.imgBrand.setImageResource(R.drawable.ic_card_unknown);
            }

            holder.txtCardNumber.setText(String.format("**** %s", card.last4));
            // Month and year are joined with no padding, e.g. 3 and 2027 become "3/2027".
            holder.txtExpireDate.setText(String.format(mContext.getString(R.string.expires_at_s), card.exp_month + "/" + card.exp_year));
        }

        // The listener field is read at click time, not at bind time, so a listener set after rows
        // are drawn still gets their clicks. While the field is null, clicks do nothing.
        holder.view.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                // The reported position counts the balance row, so a caller reading cards must use
                // getItem(position) or index position - 1.
                onItemClickListener.onClick(position);
            }
        });

        convertView.setTag(holder);

        return convertView;
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    static class Holder {
        ImageView imgBrand;
        TextView txtCardNumber;
        TextView txtExpireDate;
        View view;
    }
}
