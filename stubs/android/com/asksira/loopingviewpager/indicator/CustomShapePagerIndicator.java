/*
 * Stand-in for com.asksira.android:loopingviewpager (indicator.CustomShapePagerIndicator), which no
 * registry here serves: a row of dots made by the caller's "unselected" delegate, with one
 * highlighter view (made by the caller's "highlighter" delegate) that slides over the dot of the
 * current page as the pager reports its scroll progress.
 */
package com.asksira.loopingviewpager.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function1;

public class CustomShapePagerIndicator extends FrameLayout {
    private static final int DOT_SPACING_DP = 4;

    private final LinearLayout dots;
    private Function1<FrameLayout, View> highlighterViewDelegate;
    private Function1<LinearLayout, View> unselectedViewDelegate;
    private View highlighter;
    private int count;
    private int position;
    private float progress;

    public CustomShapePagerIndicator(Context context) {
        this(context, null);
    }

    public CustomShapePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setHighlighterViewDelegate(Function1<FrameLayout, View> delegate) {
        this.highlighterViewDelegate = delegate;
        rebuild();
    }

    public void setUnselectedViewDelegate(Function1<LinearLayout, View> delegate) {
        this.unselectedViewDelegate = delegate;
        rebuild();
    }

    public void updateIndicatorCounts(int count) {
        this.count = count;
        if (position >= count) {
            position = 0;
            progress = 0f;
        }
        rebuild();
    }

    /** position: the list position of the page on the left; progress: 0..1 towards the next dot. */
    public void onPageScrolled(int position, float progress) {
        this.position = position;
        this.progress = progress;
        placeHighlighter();
    }

    private void rebuild() {
        dots.removeAllViews();
        if (highlighter != null) {
            removeView(highlighter);
            highlighter = null;
        }
        int spacing = Math.round(DOT_SPACING_DP * getResources().getDisplayMetrics().density);
        if (unselectedViewDelegate != null) {
            for (int i = 0; i < count; i++) {
                View dot = unselectedViewDelegate.invoke(dots);
                ViewGroup.LayoutParams lp = dot.getLayoutParams();
                LinearLayout.LayoutParams dotParams = lp instanceof LinearLayout.LayoutParams
                        ? (LinearLayout.LayoutParams) lp
                        : new LinearLayout.LayoutParams(lp != null ? lp.width : LayoutParams.WRAP_CONTENT,
                                lp != null ? lp.height : LayoutParams.WRAP_CONTENT);
                dotParams.leftMargin = spacing;
                dotParams.rightMargin = spacing;
                dots.addView(dot, dotParams);
            }
        }
        if (highlighterViewDelegate != null && count > 0) {
            highlighter = highlighterViewDelegate.invoke(this);
            ViewGroup.LayoutParams lp = highlighter.getLayoutParams();
            LayoutParams params = lp instanceof LayoutParams
                    ? (LayoutParams) lp
                    : new LayoutParams(lp != null ? lp.width : LayoutParams.WRAP_CONTENT,
                            lp != null ? lp.height : LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.START;
            addView(highlighter, params);
        }
        placeHighlighter();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeHighlighter();
    }

    private void placeHighlighter() {
        if (highlighter == null || dots.getChildCount() == 0) {
            return;
        }
        int index = Math.max(0, Math.min(position, dots.getChildCount() - 1));
        View dot = dots.getChildAt(index);
        float x = dot.getLeft();
        // Between the last dot and the first (a wrapping pager), the highlighter stays on the last.
        if (index + 1 < dots.getChildCount()) {
            x += progress * (dots.getChildAt(index + 1).getLeft() - dot.getLeft());
        }
        x += dots.getLeft() + (dot.getWidth() - highlighter.getWidth()) / 2f;
        float y = dots.getTop() + dot.getTop() + (dot.getHeight() - highlighter.getHeight()) / 2f;
        highlighter.setTranslationX(x);
        highlighter.setTranslationY(y);
    }
}
