/*
 * Shows banner images from a list of URLs in a looping pager. Each page is inflated from
 * content_banner and loaded with Glide. Taps are reported by list position to an optional
 * ItemClickListener.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.notify.ItemClickListener;

import java.util.ArrayList;

public class BannerImageAdapter extends LoopingPagerAdapter<String> {
    private Context context;
    private ItemClickListener itemClickListener;

    public BannerImageAdapter(Context context, ArrayList<String> bannerUrls, boolean isInfinite) {
        super(bannerUrls, isInfinite);

        this.context = context;
    }

    /**
     * Can be set at any time. Each click reads the field when it happens, so pages bound earlier
     * also reach the new listener.
     */
    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {
        return LayoutInflater.from(context).inflate(R.layout.content_banner, container, false);
    }

    @Override
    protected void bindView(View convertView, int listPosition, int viewType) {
        final ImageView imgBanner = convertView.findViewById(R.id.img_banner);

        // listPosition indexes the URL list itself, and the same index is passed to the click
        // listener.
        Glide.with(context).load(getItem(listPosition)).into(imgBanner);

        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(listPosition);
                }
            }
        });
    }
}
