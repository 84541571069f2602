/*
 * Shows a full-screen dialog with a looping carousel of banner images from the cache key
 * "dchip_banner_list", a dot indicator and a confirm button that closes it. The constructor runs
 * init, which inflates and installs the layout and widens the window to fill the screen. It then
 * connects the adapter and supplies two delegates that build 8dp rounded dots: the moving
 * highlight in the primary color and the unselected dots in the disable color. The pager's
 * progress callback passes each scroll step to the indicator, so the highlight follows the swipe.
 */
package com.talvovik.cardholder.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.view.adapter.BannerImageAdapter;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public class DChipBannerImgDialog extends Dialog {
    public DChipBannerImgDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.dlg_banner_images, null);

        setContentView(v);

        Window window = getWindow();
        if (window != null) {
            // Copying the current attributes first keeps every other window setting. Only width
            // and height are replaced, so the dialog covers the screen instead of wrapping its
            // content.
            WindowManager.LayoutParams attr = new WindowManager.LayoutParams();
            attr.copyFrom(window.getAttributes());
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attr);
        }

        LoopingViewPager banner_pager = v.findViewById(R.id.viewpager);
        CustomShapePagerIndicator banner_indicator = findViewById(R.id.indicator);
        ArrayList<String> images = CachedData.getArray("dchip_banner_list");

        BannerImageAdapter banner_adapter = new BannerImageAdapter(context, images, true);
        banner_pager.setAdapter(banner_adapter);

        // Builds the highlighted dot that slides across the indicator. It uses FrameLayout params
        // because the delegate is given a FrameLayout.
        banner_indicator.setHighlighterViewDelegate(new Function1<FrameLayout, View>() {
            @Override
            public View invoke(FrameLayout frameLayout) {
                View view = new View(context);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(8), dpToPx(8));
                view.setLayoutParams(layoutParams);
                view.setBackground(createRoundedDrawable(context.getResources().getColor(R.color.primary, context.getTheme())));
                return view;
            }
        });

        banner_indicator.setUnselectedViewDelegate(new Function1<LinearLayout, View>() {
            @Override
            public View invoke(LinearLayout linearLayout) {
                View view = new View(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
                view.setLayoutParams(layoutParams);
                view.setBackground(createRoundedDrawable(context.getResources().getColor(R.color.disable, context.getTheme())));
                return view;
            }
        });

        // Runs after the adapter is set, so the pager can report how many dots the image list
        // needs.
        banner_indicator.updateIndicatorCounts(banner_pager.getIndicatorCount());

        // The callback is Kotlin-typed and must return a value, so the lambda returns null after
        // forwarding the position and offset.
        banner_pager.setOnIndicatorProgress((selectingPosition,progress)-> {
            banner_indicator.onPageScrolled(selectingPosition, progress);
            return null;
        });

        Button btn_confirm = v.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener((View view)-> dismiss());
    }

    /**
     * Corner radius is clamped to half the shorter side, so an 8dp radius on an 8dp square dot
     * draws a circle.
     */
    private GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(8));
        return drawable;
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 8dp at density 2.75 gives 22.0,
     * which rounds to 22 px, and at density 1.5 gives 12 px.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
