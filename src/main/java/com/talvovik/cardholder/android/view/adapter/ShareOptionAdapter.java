/*
 * A RecyclerView adapter that shows one share option per list entry, each with a text label and a
 * drawable. The view holder finds its two child views once, when it is created, and every bind
 * only sets the text and image. Click handling is not set up by this adapter.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.model.ShareOptionItem;

import java.util.List;

public class ShareOptionAdapter extends RecyclerView.Adapter<ShareOptionAdapter.CustomViewHolder> {
    Context mContext;
    List<ShareOptionItem> shareOptionItems;

    public ShareOptionAdapter(Context context, List<ShareOptionItem> shareOptionItems) {
        mContext = context;
        this.shareOptionItems = shareOptionItems;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new view is inflated for each holder RecyclerView asks for, and RecyclerView handles
        // recycling.
        View itemView = inflater.inflate(R.layout.item_share_option, null);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        ShareOptionItem shareOptionItem = getItem(position);

        holder.txtOption.setText(shareOptionItem.txt);
        holder.imgOption.setImageDrawable(shareOptionItem.imgDrawable);
    }

    @Override
    public int getItemCount() {
        return shareOptionItems.size();
    }

    /**
     * A public helper outside RecyclerView.Adapter's contract that reads straight from the list,
     * so a position outside the list throws.
     */
    public ShareOptionItem getItem(int position) {
        return shareOptionItems.get(position);
    }

    static class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView imgOption;
        TextView txtOption;

        /**
         * The child views are looked up once per holder, so repeated binds skip findViewById.
         */
        CustomViewHolder(View convertView) {
            super(convertView);

            imgOption = convertView.findViewById(R.id.img_option);
            txtOption = convertView.findViewById(R.id.txt_option);
        }
    }
}
