/*
 * Lists purchasable AccessType items as rows showing image, name, price, date and a chosen count.
 * Read-more, minus and plus taps are forwarded to the BuyAccessesFragment. The adapter never
 * changes an item's count itself; the number shown only changes when the row is bound again. Rows
 * are recycled through a Holder kept in the view tag.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.view.fragment.BuyAccessesFragment;

import java.util.ArrayList;

public class BuyAccessAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<AccessType> arrAccess;
    private final BuyAccessesFragment mFragment;

    public BuyAccessAdapter(Context context, BuyAccessesFragment fragment, ArrayList<AccessType> data) {
        mContext = context;
        mFragment = fragment;

        // The list reference is kept, not copied, so the fragment's changes to its items show on
        // the next bind.
        arrAccess = data;
    }

    @Override
    public int getCount() {
        return arrAccess.size();
    }

    @Override
    public AccessType getItem(int position) {
        return arrAccess.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // The child views are looked up once per inflated row. Recycled rows read them back from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_access_buy, null);
            holder = new Holder();
            holder.layoutRow = convertView.findViewById(R.id.layout_row);
            holder.imgAccess = convertView.findViewById(R.id.img_access);
            holder.txtAccessName = convertView.findViewById(R.id.txt_access_name);
            holder.txtBalance = convertView.findViewById(R.id.txt_balance);
            holder.txtDate = convertView.findViewById(R.id.txt_date);
            holder.txtCount = convertView.findViewById(R.id.txt_count);
            holder.txtReadMore = convertView.findViewById(R.id.txt_read_more);
            holder.imgMinus = convertView.findViewById(R.id.img_minus);
            holder.imgPlus = convertView.findViewById(R.id.img_plus);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final AccessType access = arrAccess.get(position);

        // A null entry returns the row untouched, so a recycled row keeps its previous content.
        if (access == null) {
            return convertView;
        }

        if (!StringHelper.isEmpty(access.image)) {
            Glide.with(mContext).load(access.image).centerCrop().into(holder.imgAccess);
            // The transparent background removes a grey placeholder left by an earlier item in
            // this recycled view. The else branch clears Glide to cancel any pending load before
            // showing the placeholder.
            holder.imgAccess.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        } else {
            Glide.with(mContext).clear(holder.imgAccess);
            holder.imgAccess.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
        }

        holder.txtAccessName.setText(StringHelper.getNullableString(access.name));
        holder.txtBalance.setText(StringHelper.getPACurrencySmall(access.price));
        holder.txtDate.setText(StringHelper.getNotNullString(TimeHelper.getEMMMddTimeFromString(access.ticket_date)));
        // Concatenating with "" turns the count into text; an int passed straight to setText would
        // be read as a string resource id.
        holder.txtCount.setText(access.count + "");

        String text = mContext.getString(R.string.read_more);

        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0,     text.length(), 0);

        holder.txtReadMore.setText(spanString);

        // Listeners are rebound on every bind so a recycled row acts on the item now at its
        // position, not on the one it was inflated for.
        holder.txtReadMore.setOnClickListener(v -> mFragment.showTicketInfo(access));

        holder.imgMinus.setOnClickListener(v -> mFragment.onMinusTicket(access));
        holder.imgPlus.setOnClickListener(v -> mFragment.onPlusTicket(access));

        convertView.setTag(holder);

        return convertView;
    }

    static class Holder {
        View view;
        LinearLayout layoutRow;
        ImageView imgAccess;
        TextView txtAccessName;
        TextView txtBalance;
        TextView txtDate;
        TextView txtCount;
        TextView txtReadMore;
        ImageView imgMinus;
        ImageView imgPlus;
    }
}
