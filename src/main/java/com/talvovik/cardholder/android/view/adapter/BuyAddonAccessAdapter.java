/*
 * Lists AddonAccess items for purchase, using the same row_access_buy layout and binding steps as
 * the access purchase list. The AddonAccessActivity serves both as the context for inflation,
 * images and strings, and as the target of read-more, minus and plus taps. The adapter only
 * forwards the tapped item and never changes its count itself; the shown count changes when the
 * row is bound again. Rows are recycled through a Holder kept in the view tag.
 */
package com.talvovik.cardholder.android.view.adapter;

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
import com.talvovik.cardholder.android.model.AddonAccess;
import com.talvovik.cardholder.android.view.activity.access.AddonAccessActivity;

import java.util.ArrayList;

public class BuyAddonAccessAdapter extends BaseAdapter {
    private final AddonAccessActivity mActivity;
    private final ArrayList<AddonAccess> arrAddonAccess;

    public BuyAddonAccessAdapter(AddonAccessActivity activity, ArrayList<AddonAccess> data) {
        mActivity = activity;

        // The list reference is kept, not copied, so the activity's changes to its items show on
        // the next bind.
        arrAddonAccess = data;
    }

    @Override
    public int getCount() {
        return arrAddonAccess.size();
    }

    @Override
    public AddonAccess getItem(int position) {
        return arrAddonAccess.get(position);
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

        final AddonAccess access = arrAddonAccess.get(position);

        // A null entry returns the row untouched, so a recycled row keeps its previous content.
        if (access == null) {
            return convertView;
        }

        if (!StringHelper.isEmpty(access.image)) {
            Glide.with(mActivity).load(access.image).centerCrop().into(holder.imgAccess);
            // The transparent background removes a grey placeholder left by an earlier item in
            // this recycled view. The else branch clears Glide to cancel any pending load before
            // showing the placeholder.
            holder.imgAccess.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
        } else {
            Glide.with(mActivity).clear(holder.imgAccess);
            holder.imgAccess.setBackgroundColor(mActivity.getResources().getColor(R.color.light_grey));
        }

        holder.txtAccessName.setText(StringHelper.getNullableString(access.name));
        holder.txtBalance.setText(StringHelper.getPACurrencySmall(access.price));
        holder.txtDate.setText(StringHelper.getNotNullString(TimeHelper.getEMMMddTimeFromString(access.ticket_date)));
        // Concatenating with "" turns the count into text; an int passed straight to setText would
        // be read as a string resource id.
        holder.txtCount.setText(access.count + "");

        String text = mActivity.getString(R.string.read_more);

        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0,     text.length(), 0);

        holder.txtReadMore.setText(spanString);

        // Listeners are rebound on every bind so a recycled row acts on the add-on now at its
        // position.
        holder.txtReadMore.setOnClickListener(v -> mActivity.showTicketInfo(access));

        holder.imgMinus.setOnClickListener(v -> mActivity.onMinusTicket(access));
        holder.imgPlus.setOnClickListener(v -> mActivity.onPlusTicket(access));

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
