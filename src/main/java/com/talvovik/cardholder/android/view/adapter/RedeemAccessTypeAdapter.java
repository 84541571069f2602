/*
 * Lists access types, each row showing the type's name and its count as "x N". The row holder is
 * built and attached as the tag as soon as a view is inflated, and recycled views reuse it. The
 * caller's list is held by reference.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.AccessType;

import java.util.List;

public class RedeemAccessTypeAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<AccessType> accessTypes;

    public RedeemAccessTypeAdapter(Context context, List<AccessType> accessTypes) {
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
            convertView = inflater.inflate(R.layout.row_redeem_access_type, null);

            holder = new Holder();

            holder.txtAccessName = convertView.findViewById(R.id.txt_access_name);
            holder.txtCount = convertView.findViewById(R.id.txt_count);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AccessType accessType = getItem(position);

        // A null entry returns the view untouched, so a recycled view keeps the text of the row it
        // last showed.
        if (accessType == null) return convertView;

        holder.txtAccessName.setText(StringHelper.getNullableString(accessType.name));
        // A count of 3 renders as "x 3".
        holder.txtCount.setText("x " + accessType.count);

        convertView.setTag(holder);

        return convertView;
    }

    static class Holder {
        TextView txtAccessName;
        TextView txtCount;
        View view;
    }
}
