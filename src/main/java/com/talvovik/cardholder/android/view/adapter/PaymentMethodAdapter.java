/*
 * Supplies a list widget with one row per saved card payment method, drawing each row from the
 * caller's list of StripePaymentMethod objects. getView inflates row_card only when no view is
 * recycled and caches the child views in a Holder stored as the view's tag; each bind then fills
 * in the brand icon, the masked last four digits and the expiry. The isDeleteAllowed flag picks
 * the right-hand icon. When it is set, the icon is a red delete button that hands the row's
 * payment method to the NotifyConfirm callback; otherwise it is a chevron with no listener set
 * here.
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
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.model.Card;
import com.talvovik.cardholder.android.model.StripePaymentMethod;

import java.util.ArrayList;

public class PaymentMethodAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Kept by reference, not copied, so the caller's later edits to the list show up once the
     * adapter is refreshed.
     */
    private final ArrayList<StripePaymentMethod> paymentMethods;
    private final boolean isDeleteAllowed;
    private NotifyConfirm notify;

    public PaymentMethodAdapter(Context context, ArrayList<StripePaymentMethod> methods, boolean isDeleteAllowed, NotifyConfirm notify) {
        mContext = context;
        paymentMethods = methods;
        this.isDeleteAllowed = isDeleteAllowed;
        this.notify = notify;
    }

    @Override
    public int getCount() {
        return paymentMethods.size();
    }

    @Override
    public StripePaymentMethod getItem(int position) {
        return paymentMethods.get(position);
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
            convertView = inflater.inflate(R.layout.row_card, null);

            holder = new Holder();

            holder.imgBrand = convertView.findViewById(R.id.img_brand);
            holder.txtCardNumber = convertView.findViewById(R.id.txt_card_number);
            holder.txtExpireDate = convertView.findViewById(R.id.txt_expired_date);
            holder.imgRightIcon = convertView.findViewById(R.id.img_right_icon);
        } else {
            // The fresh-inflate branch does not set the tag; the Holder is attached at the end of
            // every bind, so each recycled view arrives with one.
            holder = (Holder) convertView.getTag();
        }

        StripePaymentMethod paymentMethod = paymentMethods.get(position);

        Card card = paymentMethod.card;

        // Brand strings match exactly and case-sensitively, so a value such as "Visa" or "maestro"
        // falls through to the unknown-card icon.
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

        // Only the last four digits are shown, e.g. last4 "4242" renders as "**** 4242".
        holder.txtCardNumber.setText(String.format("**** %s", card.last4));
        // Month and year are joined as they are, with no padding, e.g. 3 and 2027 become "3/2027"
        // before insertion into the localized expires_at_s pattern.
        holder.txtExpireDate.setText(String.format(mContext.getString(R.string.expires_at_s), card.exp_month + "/" + card.exp_year));

        if (isDeleteAllowed) {
            holder.imgRightIcon.setImageResource(R.drawable.ic_delete_red);

            // A new listener is made on each bind and captures this row's payment method,
            // replacing whatever the recycled view held for its previous row.
            holder.imgRightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notify.onConfirm(paymentMethod);
                }
            });
        } else {
            // isDeleteAllowed is final, so every row of one adapter takes the same branch, and a
            // chevron row never inherits a delete listener from a recycled view.
            holder.imgRightIcon.setImageResource(R.drawable.ic_chevron_right);
        }

        convertView.setTag(holder);

        return convertView;
    }

    class Holder {
        ImageView imgBrand;
        TextView txtCardNumber;
        TextView txtExpireDate;
        ImageView imgRightIcon;
    }
}
