/*
 * Builds one row per reload amount option. Each row shows a photo loaded by Glide, falling back to
 * a default drawable when loading fails, along with the amount or an "other" label. Depending on
 * the option, it can also show a promo line, an auto-token line, a count badge and a description
 * in Spanish or English. The tokens list is used only to turn an auto-token number into a display
 * name through getTokenName. Both lists are held by reference.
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
import com.talvovik.cardholder.android.model.ReloadAmount;
import com.talvovik.cardholder.android.model.Token;

import java.util.ArrayList;

public class ReloadBalanceAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ReloadAmount> reloadAmounts;
    private ArrayList<Token> tokens;

    public ReloadBalanceAdapter(Context mContext, ArrayList<ReloadAmount> reloadAmounts, ArrayList<Token> tokens) {
        this.mContext = mContext;
        this.reloadAmounts = reloadAmounts;
        this.tokens = tokens;
    }

    @Override
    public int getCount() {
        return reloadAmounts.size();
    }

    @Override
    public ReloadAmount getItem(int position) {
        return reloadAmounts.get(position);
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
            convertView = inflater.inflate(R.layout.row_reload_balance, null);

            holder = new Holder();

            holder.imgPhoto = convertView.findViewById(R.id.img_photo);
            holder.layoutBackground = convertView.findViewById(R.id.layout_background);
            holder.txtBalance = convertView.findViewById(R.id.txt_balance);
            holder.txtPromo = convertView.findViewById(R.id.txt_promo);
            holder.txtToken = convertView.findViewById(R.id.txt_token);
            holder.txtDesc = convertView.findViewById(R.id.txt_desc);
            holder.txtCount = convertView.findViewById(R.id.txt_count);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ReloadAmount amount = reloadAmounts.get(position);

        // Loading the photo on every bind lets Glide replace any request still pending for this
        // recycled ImageView. A failed load shows bg_default_reload_balance.
        Glide.with(mContext)
                .load(amount.photo)
                .error(R.drawable.bg_default_reload_balance)
                .centerCrop()
                .into(holder.imgPhoto);

        // Any amount of 0 or less shows the R.string.str_other label instead of a currency value.
        if (amount.amount > 0) {
            holder.txtBalance.setText(StringHelper.getPACurrencySmall(amount.amount));
        } else {
            holder.txtBalance.setText(R.string.str_other);
        }

        if (amount.promo > 0) {
            holder.txtPromo.setText(String.format(mContext.getString(R.string.as_promo), StringHelper.getCurrencyNumber(amount.promo)));
            holder.txtPromo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the promo line's space, so rows with and without a
            // promo keep the same layout.
            holder.txtPromo.setVisibility(View.INVISIBLE);
        }

        if (amount.isAutoTokenAvailable()) {
            // When no token with this number is known, the number itself is used as the name, e.g.
            // 5 becomes "5".
            String tokenName = getTokenName(amount.auto_token_number);
            if (StringHelper.isEmpty(tokenName)) {
                tokenName = String.valueOf(amount.auto_token_number);
            }

            // The as_token pattern receives the quantity first and the token name second.
            holder.txtToken.setText(String.format(mContext.getString(R.string.as_token), String.valueOf(amount.auto_token_quantity), tokenName));
            holder.txtToken.setVisibility(View.VISIBLE);
        } else {
            holder.txtToken.setVisibility(View.INVISIBLE);
        }

        // Only an exact 0 hides the badge; any other count, negative included, is shown.
        if (amount.count == 0) {
            holder.txtCount.setVisibility(View.GONE);
        } else {
            holder.txtCount.setVisibility(View.VISIBLE);
            holder.txtCount.setText(String.valueOf(amount.count));
        }

        String description;

        // Only the language code "es" selects the Spanish description; every other language, e.g.
        // "fr", gets the English one.
        if (StringHelper.getCurrentLanguage().equals("es")) {
            description = amount.description_es;
        } else {
            description = amount.description_en;
        }

        // Hidden with INVISIBLE, like the promo and token lines, so the row keeps its height when
        // there is no description.
        if (StringHelper.isEmpty(description)) {
            holder.txtDesc.setVisibility(View.INVISIBLE);
        } else {
            holder.txtDesc.setVisibility(View.VISIBLE);
            holder.txtDesc.setText(description);
        }

        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Does a linear scan and returns the name of the first token whose number matches. Returns
     * null when the list is null or empty or nothing matches, which the caller treats as empty.
     */
    private String getTokenName(int tokenNumber) {
        if (tokens == null || tokens.size() == 0) return null;

        for (Token token : tokens) {
            if (token.number == tokenNumber) return token.name;
        }

        return null;
    }

    class Holder {
        ImageView imgPhoto;
        LinearLayout layoutBackground;
        TextView txtBalance;
        TextView txtPromo;
        TextView txtToken;
        TextView txtDesc;
        TextView txtCount;
    }
}
