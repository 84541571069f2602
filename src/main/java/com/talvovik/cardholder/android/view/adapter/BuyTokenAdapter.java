/*
 * Shows a list of tokens, one row per token, with its image, name, formatted price and current
 * count. Each row's minus and plus buttons call onMinusTicket or onPlusTicket on the fragment,
 * passing the token that row shows. The adapter keeps the caller's list, not a copy, and reads
 * token.count again on every bind, so a count change shows once the list is redrawn.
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

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.view.fragment.TokenFragment;

import java.util.ArrayList;

/**
 * Token choose UI Adapter
 */
public class BuyTokenAdapter extends BaseAdapter {

    /**
     * Used for Glide image requests and for looking up background colors.
     */
    private final Context mContext;
    private final TokenFragment mFragment;
    /**
     * Read on every getCount and getView call, so changes the caller makes to this list appear on
     * the next redraw.
     */
    private final ArrayList<Token> arrToken;

    public BuyTokenAdapter(Context context, TokenFragment fragment, ArrayList<Token> arrTokens) {
        mContext = context;
        mFragment = fragment;
        arrToken = arrTokens;
    }

    @Override
    public int getCount() {
        return arrToken.size();
    }

    @Override
    public Token getItem(int position) {
        return arrToken.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: the holder is made once per inflated view, stored as its tag when it is
        // made, and read back when the view is reused.
        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated without a parent, so the root layout params of the row layout are not
            // applied.
            convertView = inflater.inflate(R.layout.row_token_buy, null);
            holder = new Holder();
            holder.layoutRow = convertView.findViewById(R.id.layout_row);
            holder.imgToken = convertView.findViewById(R.id.img_token);
            holder.txtTokenName = convertView.findViewById(R.id.txt_token_name);
            holder.txtBalance = convertView.findViewById(R.id.txt_balance);
            holder.txtCount = convertView.findViewById(R.id.txt_count);
            holder.imgMinus = convertView.findViewById(R.id.img_minus);
            holder.imgPlus = convertView.findViewById(R.id.img_plus);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Token token = arrToken.get(position);
        // A null entry returns the row untouched, so a recycled view keeps whatever the previous
        // token put in it.
        if (token == null) {
            return convertView;
        }

        // With an image, Glide loads it center-cropped over a transparent background. Without one,
        // the pending load is cleared so a recycled row does not show the previous token's
        // picture, and a grey background stands in.
        if (!StringHelper.isEmpty(token.image)) {
            Glide.with(mContext).load(token.image)
                    .centerCrop()
                    .into(holder.imgToken);
            holder.imgToken.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        } else {
            Glide.with(mContext).clear(holder.imgToken);
            holder.imgToken.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
        }

        holder.txtTokenName.setText(StringHelper.getNullableString(token.name));
        holder.txtBalance.setText(StringHelper.getPACurrencySmall(token.price));
        // The count is turned into text by string concatenation, so a count of 3 shows "3".
        holder.txtCount.setText(token.count + "");

        // These listeners are set again on every bind and capture this position's token, so a
        // recycled row's buttons act on the token it now shows.
        holder.imgMinus.setOnClickListener(v -> mFragment.onMinusTicket(token));
        holder.imgPlus.setOnClickListener(v -> mFragment.onPlusTicket(token));

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is first inflated.
     */
    static class Holder {
        LinearLayout layoutRow;
        ImageView imgToken;
        TextView txtTokenName;
        TextView txtBalance;
        TextView txtCount;
        ImageView imgMinus;
        ImageView imgPlus;
        View view;
    }
}
