/*
 * Lists access types as selectable tickets, each row showing its price and name. Tapping a row
 * passes its position to the listener given to setOnItemClickListener. The row holder is attached
 * as the tag when the view is inflated, and recycled views reuse it.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.notify.ItemClickListener;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.AccessType;

import java.util.List;

public class SelectTicketAdapter extends BaseAdapter {
    private Context mContext;
    private List<AccessType> accessTypes;
    private ItemClickListener onItemClickListener;

    public SelectTicketAdapter(Context context, List<AccessType> accessTypes) {
        mContext = context;
        this.accessTypes = accessTypes;
    }

    @Override
    public int getCount() {
        return accessTypes.size();
    }

    @Override
    public AccessType getItem(int position) {
        return accessTypes.get(position);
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
            convertView = inflater.inflate(R.layout.row_select_ticket, null);

            holder = new Holder();

            holder.txtTicketPrice = convertView.findViewById(R.id.txt_ticket_price);
            holder.txtTicketName = convertView.findViewById(R.id.txt_ticket_name);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AccessType data = getItem(position);

        // A null entry returns the view untouched, leaving the text and click listener from
        // whatever row the recycled view showed before.
        if (data == null) return convertView;

        holder.txtTicketPrice.setText(StringHelper.getCurrencySmall(data.price));
        holder.txtTicketName.setText(data.name);

        // The row's position is captured on each bind. The listener field is read only when the
        // row is tapped, so a listener set later still receives clicks, and a null one ignores
        // them.
        holder.view.setOnClickListener(view -> {
            if (onItemClickListener != null) {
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
        TextView txtTicketName;
        TextView txtTicketPrice;
        View view;
    }
}
