package com.talvovik.cardholder.android.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes the spec of the smaller of the two sizes for both dimensions (the width's when the
     * height is unspecified), then sets width and height to that spec's size so the view is square.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthMeasureSpec;
        int size = heightMeasureSpec;
        if(View.MeasureSpec.getMode(size) != View.MeasureSpec.UNSPECIFIED
                && View.MeasureSpec.getSize(width) > View.MeasureSpec.getSize(size)) width = size;

        super.onMeasure(width, width);
        int measuredWidth = View.MeasureSpec.getSize(width);
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
