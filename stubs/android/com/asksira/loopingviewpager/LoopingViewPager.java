/*
 * Stand-in for com.asksira.android:loopingviewpager (LoopingViewPager), which no registry here
 * serves: a ViewPager whose pages wrap around (with a LoopingPagerAdapter made infinite), that
 * reports the list position and scroll progress to an indicator, and scrolls by itself between
 * resumeAutoScroll() and pauseAutoScroll(). Any PagerAdapter can be set (GuidelineActivity sets a
 * FragmentPagerAdapter); only a LoopingPagerAdapter wraps its pages.
 */
package com.asksira.loopingviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class LoopingViewPager extends ViewPager {
    /**
     * The interval is fixed here and the attribute set is not read for it; the library takes its
     * scroll interval from the layout's attributes.
     */
    private static final long AUTO_SCROLL_INTERVAL_MS = 5000;

    private Function2<Integer, Float, Unit> onIndicatorProgress;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoScrolling;

    private final Runnable autoScrollStep = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (autoScrolling && adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                // A list that does not loop goes back to its first page after the last one.
                setCurrentItem(next < adapter.getCount() ? next : 0, next < adapter.getCount());
            }
            if (autoScrolling) {
                handler.postDelayed(this, AUTO_SCROLL_INTERVAL_MS);
            }
        }
    };

    public LoopingViewPager(Context context) {
        super(context);
        init();
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onIndicatorProgress != null && getIndicatorCount() > 0) {
                    onIndicatorProgress.invoke(toListPosition(position), positionOffset);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) adapter).isLooping()) {
            // Start in the middle rounds, on the list's first item, so both directions wrap.
            LoopingPagerAdapter<?> looping = (LoopingPagerAdapter<?>) adapter;
            setCurrentItem(looping.getListCount() * (LoopingPagerAdapter.ROUNDS / 2), false);
        }
    }

    /** The number of dots: the list's size for a LoopingPagerAdapter, else the page count. */
    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    /** Called with (list position, scroll progress 0..1 towards the next page) while scrolling. */
    public void setOnIndicatorProgress(Function2<Integer, Float, Unit> onIndicatorProgress) {
        this.onIndicatorProgress = onIndicatorProgress;
    }

    public void resumeAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(autoScrollStep);
        handler.postDelayed(autoScrollStep, AUTO_SCROLL_INTERVAL_MS);
    }

    public void pauseAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(autoScrollStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoScrollStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrolling) {
            resumeAutoScroll();
        }
    }

    private int toListPosition(int pagePosition) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListPosition(pagePosition);
        }
        return pagePosition;
    }
}
