/*
 * Shows the guideline tour as a looping pager with a dot indicator, and records that the tour has
 * been read as soon as the screen is created. onCreate inflates the layout and then runs
 * initVariable and initUI in that order. initUI hands the adapter built in initVariable to the
 * pager, so it needs it to exist first. Auto-scroll runs only while the activity is in the
 * foreground; onResume starts it and onPause stops it.
 */
package com.talvovik.cardholder.android.view.activity.splash;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.GuidelineAdapter;

import kotlin.jvm.functions.Function1;

public class GuidelineActivity extends BaseActivity {
    private LoopingViewPager viewPager;
    private GuidelineAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guideline);
        initVariable();
        initUI();
    }

    private void initVariable() {
        adapter = new GuidelineAdapter(getSupportFragmentManager());

        // The flag is set on creation, before any page is seen, so closing the screen at once
        // still counts the tour as read.
        CachedData.setBoolean("read_tour", true);
    }

    private void initUI() {
        // The toolbar back action and the got-it button both just finish this screen.
        setActionBar(findViewById(R.id.toolbar), false, true, v -> finish());

        viewPager = findViewById(R.id.viewpager);
        CustomShapePagerIndicator indicator = findViewById(R.id.indicator);

        viewPager.setAdapter(adapter);

        // Each indicator dot is an 8dp square given an 8dp corner radius. The selected one uses
        // the primary color and the unselected ones use the disable color.
        indicator.setHighlighterViewDelegate(new Function1<FrameLayout, View>() {
            @Override
            public View invoke(FrameLayout flNested) {
                View view = new View(GuidelineActivity.this);
                view.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(8), dpToPx(8)));
                view.setBackground(createRoundedDrawable(getResources().getColor(R.color.primary, GuidelineActivity.this.getTheme())));
                return view;
            }
        });
        indicator.setUnselectedViewDelegate(new Function1<LinearLayout, View>() {
            @Override
            public View invoke(LinearLayout llInner) {
                View view = new View(GuidelineActivity.this);
                view.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8)));
                view.setBackground(createRoundedDrawable(getResources().getColor(R.color.disable, GuidelineActivity.this.getTheme())));
                return view;
            }
        });

        // The count comes from the pager's adapter, so this must follow setAdapter.
        indicator.updateIndicatorCounts(viewPager.getIndicatorCount());
        // Scroll progress is forwarded so the highlighted dot moves with the swipe rather than
        // jumping when a page settles.
        viewPager.setOnIndicatorProgress((selectingPosition, progress) -> {
            indicator.onPageScrolled(selectingPosition, progress);
            // The callback is a Kotlin function returning Unit, and from a Java lambda that return
            // is written as null.
            return null;
        });

        findViewById(R.id.btn_get_it).setOnClickListener(v -> finish());
    }

    private GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(8));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. For example, 8dp at density 2.75 gives 22.0, so 22px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewPager.resumeAutoScroll();
    }

    @Override
    protected void onPause() {
        // Auto-scroll stops before super.onPause, the reverse of onResume, which resumes it after
        // super.onResume.
        viewPager.pauseAutoScroll();
        super.onPause();
    }
}
