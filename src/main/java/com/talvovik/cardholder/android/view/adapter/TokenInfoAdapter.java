/*
 * Shows a read-only list of TokenInfo entries, one row_token_info row each, with the token name
 * and its count as text. Rows are recycled through a Holder kept in the view's tag, and nothing is
 * written back to the list.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.model.TokenInfo;

import java.util.List;

public class TokenInfoAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Held by reference and read on every getCount and getView call.
     */
    private List<TokenInfo> tokenInfoList;

    public TokenInfoAdapter(Context mContext, List<TokenInfo> tokenInfoList) {
        this.mContext = mContext;
        this.tokenInfoList = tokenInfoList;
    }

    @Override
    public int getCount() {
        return tokenInfoList.size();
    }

    @Override
    public TokenInfo getItem(int i) {
        return tokenInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Holder viewHolder;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(viewGroup.getContext());
            view = vi.inflate(R.layout.row_token_info, null);

            viewHolder = new Holder();

            viewHolder.txtTokenName = view.findViewById(R.id.txt_token_name);
            viewHolder.txtTokenCount = view.findViewById(R.id.txt_token_count);
            viewHolder.view = view;
            view.setTag(viewHolder);


        } else {
            viewHolder = (Holder) view.getTag();
        }
        TokenInfo data = getItem(i);
        // A null entry returns the row unchanged, so a recycled row keeps the texts it showed
        // before.
        if (data == null) {
            return view;
        }

        viewHolder.txtTokenName.setText(data.name);
        // String.valueOf turns the count into text; passing a bare int to setText would be taken
        // as a string resource id.
        viewHolder.txtTokenCount.setText(String.valueOf(data.count));


        view.setTag(viewHolder);

        return view;
    }


    static class Holder {
        TextView txtTokenName;
        TextView txtTokenCount;
        /**
         * Root view of the row, stored next to its child views.
         */
        View view;
    }
}
