/*
 * Stand-in for id.ss564.lib.slidingbutton (SlidingButton), which no registry here serves: a
 * slide-to-confirm control. Dragging the thumb to the end switches it on and calls the listener
 * with true; dragging it back to the start switches it off (false). A click (what accessibility
 * services and a test's performClick() do) slides it all the way over in one step. While
 * disabled it does not move.
 */
package id.ss564.lib.slidingbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingButton extends FrameLayout {
    public interface OnStateChangeListener {
        void onChange(boolean active);
    }

    private static final int THUMB_DP = 48;

    private final View thumb;
    private OnStateChangeListener listener;
    private boolean active;
    private float downX;
    private float downTranslation;
    private boolean dragging;

    public SlidingButton(Context context) {
        this(context, null);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int thumbSize = Math.round(THUMB_DP * density);

        if (getBackground() == null) {
            GradientDrawable track = new GradientDrawable();
            track.setColor(Color.LTGRAY);
            track.setCornerRadius(thumbSize / 2f);
            setBackground(track);
        }
        setMinimumHeight(thumbSize);

        thumb = new View(context);
        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(Color.WHITE);
        thumb.setBackground(knob);
        addView(thumb, new LayoutParams(thumbSize, thumbSize, Gravity.START | Gravity.CENTER_VERTICAL));

        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isEnabled()) {
            changeState(!active);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTranslation = thumb.getTranslationX();
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > thumb.getWidth() / 4f) {
                    dragging = true;
                }
                if (dragging) {
                    thumb.setTranslationX(clamp(downTranslation + dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap without a drag springs back to where it was.
                    thumb.setTranslationX(active ? travel() : 0f);
                    return true;
                }
                // Past the middle counts as reaching that end.
                changeState(thumb.getTranslationX() > travel() / 2f);
                return true;
            case MotionEvent.ACTION_CANCEL:
                thumb.setTranslationX(active ? travel() : 0f);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        thumb.setTranslationX(active ? travel() : 0f);
    }

    private void changeState(boolean on) {
        thumb.setTranslationX(on ? travel() : 0f);
        if (on != active) {
            active = on;
            if (listener != null) {
                listener.onChange(on);
            }
        }
    }

    private float travel() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - thumb.getWidth());
    }

    private float clamp(float x) {
        return Math.max(0f, Math.min(travel(), x));
    }
}
