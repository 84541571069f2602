/*
 * Binds a list of PATransfer records to ticket rows. Each row's image, name and date come from the
 * transfer's details JSON, decoded into an AccessType, while the price and status come from the
 * transfer itself. The fragment supplies the list and receives every row action: redeem QR,
 * transfer, upload and read more. Status drives the row: "DEPOSIT" greys the background, "USED"
 * marks the row used and shows only the redeem button, and anything else marks it unused with
 * upload and, when allowed, transfer. Rows are recycled through a Holder stored as the view tag.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.view.fragment.MyAccessesFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AccessTransferAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<PATransfer> arrTransfer;
    private final MyAccessesFragment mFragment;

    /**
     * Read from the cache once, when the adapter is built. A later change to "share_tickets" only
     * shows in a newly created adapter.
     */
    private final boolean shareTickets;

    public AccessTransferAdapter(Context context, MyAccessesFragment fragment, ArrayList<PATransfer> data) {
        mContext = context;
        // The list reference is kept, not copied, so the fragment's later edits to it show after
        // the adapter is told its data changed.
        arrTransfer = data;
        mFragment = fragment;

        shareTickets = CachedData.getBoolean("share_tickets", false);
    }

    @Override
    public int getCount() {
        return arrTransfer.size();
    }

    @Override
    public PATransfer getItem(int position) {
        return arrTransfer.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // lookups saved in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_access_transfer, null);
            holder = new Holder();
            holder.layoutRow = convertView.findViewById(R.id.layout_row);
            holder.imgAccess = convertView.findViewById(R.id.img_access);
            holder.txtAccessName = convertView.findViewById(R.id.txt_access_name);
            holder.txtDate = convertView.findViewById(R.id.txt_date);
            holder.txtBalance = convertView.findViewById(R.id.txt_balance);
            holder.txtStatus = convertView.findViewById(R.id.txt_status);
            holder.txtReadMore = convertView.findViewById(R.id.txt_read_more);
            holder.btnRedeemQRCode = convertView.findViewById(R.id.btn_redeem_qr_code);
            holder.llTransfer = convertView.findViewById(R.id.ll_transfer);
            holder.btnTransfer = convertView.findViewById(R.id.btn_transfer);
            holder.btnUpload = convertView.findViewById(R.id.btn_upload);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final PATransfer transfer = arrTransfer.get(position);

        // A null entry returns the row untouched, so a recycled row keeps whatever it showed
        // before.
        if (transfer == null) {
            return convertView;
        }

        if ("DEPOSIT".equals(transfer.status)) {
            holder.layoutRow.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey_2));
        } else {
            holder.layoutRow.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        Gson gson = new Gson();
        Type type = new TypeToken<AccessType>(){}.getType();
        // details is a JSON string decoded on every bind. Its fields supply the row's image, name
        // and ticket date.
        AccessType access = gson.fromJson(transfer.details, type);


        if (!StringHelper.isEmpty(access.image)) {
            Glide.with(mContext).load(access.image).centerCrop().into(holder.imgAccess);
        } else {
            // Clearing Glide cancels any load still headed for this recycled image view before the
            // grey placeholder colour is set.
            Glide.with(mContext).clear(holder.imgAccess);
            holder.imgAccess.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
        }

        holder.txtAccessName.setText(StringHelper.getNullableString(access.name));
        holder.txtDate.setText(TimeHelper.getEMMMddTimeFromString(access.ticket_date));

        // A zero balance shows the "free" label instead of a formatted amount.
        if (transfer.balance == 0) {
            holder.txtBalance.setText(R.string.free);
        } else {
            holder.txtBalance.setText(StringHelper.getPACurrencySmall(transfer.balance));
        }

        // The label and its background both come from the same test: "USED" gives the used text on
        // purple, and every other status gives the unused text on green.
        holder.txtStatus.setText(mContext.getString(StringHelper.getNullableString(transfer.status).equals("USED") ? R.string.used : R.string.unused));
        holder.txtStatus.setBackgroundResource(StringHelper.getNullableString(transfer.status).equals("USED") ? R.drawable.btn_round_purple : R.drawable.btn_round_green_2);

        // "USED".equals also copes with a null status, which falls into the unused branch.
        if ("USED".equals(transfer.status)) {
            holder.btnRedeemQRCode.setVisibility(View.VISIBLE);

            holder.btnTransfer.setVisibility(View.GONE);
            holder.btnUpload.setVisibility(View.GONE);
        } else {
            holder.btnRedeemQRCode.setVisibility(View.GONE);
            // For unused tickets, upload is always shown and transfer only when sharing was
            // enabled at construction.
            if (shareTickets) {
                holder.btnTransfer.setVisibility(View.VISIBLE);
            } else {
                holder.btnTransfer.setVisibility(View.GONE);
            }

            holder.btnUpload.setVisibility(View.VISIBLE);
        }

        // Listeners are set on every bind, not just at inflation, because a recycled row must act
        // on the transfer now at this position. The final local captures that transfer.
        holder.btnRedeemQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.showTicketRedeemQRCode(transfer);
            }
        });

        holder.btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.transferTicket(transfer);
            }
        });

        holder.btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.uploadTicket(transfer);
            }
        });

        String text = mContext.getString(R.string.read_more);

        SpannableString spanString = new SpannableString(text);
        // The underline covers the whole read-more text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0,     text.length(), 0);

        holder.txtReadMore.setText(spanString);

        holder.txtReadMore.setOnClickListener(v -> mFragment.showTicketInfo(transfer));

        convertView.setTag(holder);

        return convertView;
    }

    static class Holder {
        View view;
        LinearLayout layoutRow;
        ImageView imgAccess;
        TextView txtAccessName;
        TextView txtDate;
        TextView txtBalance;
        TextView txtStatus;
        TextView txtReadMore;
        ImageView btnRedeemQRCode;

        LinearLayout llTransfer;
        ImageView btnTransfer;
        ImageView btnUpload;
    }
}
