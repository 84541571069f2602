/*
 * Clips the layout's content to rounded corners. dispatchDraw draws the children into an offscreen
 * layer. It then fills each corner's outside region with a DST_OUT paint, which erases those
 * pixels, and composites the layer back onto the canvas. Each corner method builds a closed path
 * from the corner point along the two edges and back along a quarter-circle arc; it skips the
 * corner when its radius is not positive.
 */
package com.talvovik.cardholder.android.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talvovik.cardholder.android.R;

public class RoundRelativeLayout extends RelativeLayout {

    private Paint roundPaint;
    private Paint imagePaint;
    /**
     * These 20-pixel defaults apply only when the view is built without attributes. From XML, each
     * corner falls back to "radius", and that defaults to 0, so a view with no radius attributes
     * has square corners.
     */
    private float topLeftRadius = 20;
    private float topRightRadius = 20;
    private float bottomLeftRadius = 20;
    private float bottomRightRadius = 20;

    public RoundRelativeLayout(Context context) {
        this(context, null);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout);
            // For example, radius="8dp" with only topLeftRadius="16dp" gives 16dp at the top left
            // and 8dp at the other three corners.
            float radius = a.getDimension(R.styleable.RoundRelativeLayout_radius, 0);
            topLeftRadius = a.getDimension(R.styleable.RoundRelativeLayout_topLeftRadius, radius);
            topRightRadius = a.getDimension(R.styleable.RoundRelativeLayout_topRightRadius, radius);
            bottomLeftRadius = a.getDimension(R.styleable.RoundRelativeLayout_bottomLeftRadius, radius);
            bottomRightRadius = a.getDimension(R.styleable.RoundRelativeLayout_bottomRightRadius, radius);
            a.recycle();
        }

        roundPaint = new Paint();
        roundPaint.setColor(Color.WHITE);
        roundPaint.setAntiAlias(true);
        roundPaint.setStyle(Paint.Style.FILL);
        // With DST_OUT, drawing reduces the destination's alpha by the source's alpha. The opaque
        // white fill therefore clears the corner pixels fully, and its color never shows.
        roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        imagePaint = new Paint();
        imagePaint.setXfermode(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveFlags = Canvas.ALL_SAVE_FLAG;

        // The offscreen layer makes the erasing paint clear only this view's pixels. Drawn
        // straight onto the canvas, it would also erase whatever lies beneath the view.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), imagePaint, saveFlags);
        super.dispatchDraw(canvas);

        //draw top left
        drawTopLeft(canvas);
        //draw top right
        drawTopRight(canvas);
        //draw bottom left
        drawBottomLeft(canvas);
        //draw bottom right
        drawBottomRight(canvas);

        // Pops the layer and composites it back with imagePaint, whose null xfermode gives normal
        // drawing, so the cleared corners show what lies beneath.
        canvas.restore();
    }

    private void drawTopLeft(Canvas canvas) {
        if (topLeftRadius > 0) {
            Path path = new Path();

            path.moveTo(0, topLeftRadius);
            path.lineTo(0, 0);
            path.lineTo(topLeftRadius, 0);

            RectF oval = new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2);
            // The arc starts at the oval's top point (r, 0), where the path already is, and sweeps
            // counterclockwise to its left point (0, r). With r = 20, this cuts the region between
            // the corner point and the circle centered at (20, 20).
            path.arcTo(oval, -90f, -90f);

            path.close();

            canvas.drawPath(path, roundPaint);
        }
    }

    private void drawTopRight(Canvas canvas) {
        if(topRightRadius > 0) {
            int w = getWidth();

            Path path = new Path();
            path.moveTo(w - topRightRadius, 0);
            path.lineTo(w, 0);
            path.lineTo(w, topRightRadius);

            RectF oval = new RectF(w - topRightRadius * 2, 0, w, topRightRadius * 2);
            // Starts at the oval's right point (w, r), the path's last point, and sweeps
            // counterclockwise to the top point (w - r, 0). For w = 300 and r = 20 the circle is
            // centered at (280, 20).
            path.arcTo(oval, 0f, -90f);

            path.close();

            canvas.drawPath(path, roundPaint);
        }
    }

    private void drawBottomLeft(Canvas canvas) {
        if(bottomLeftRadius > 0) {
            int h = getHeight();
            Path path = new Path();
            path.moveTo(0, h - bottomLeftRadius);
            path.lineTo(0, h);
            path.lineTo(bottomLeftRadius, h);

            RectF oval = new RectF(0, h - bottomLeftRadius * 2, bottomLeftRadius * 2, h);
            // Starts at the bottom point (r, h), which the path has just reached, and sweeps
            // clockwise to the left point (0, h - r), where close() meets the start.
            path.arcTo(oval, 90f, 90f);

            path.close();

            canvas.drawPath(path, roundPaint);
        }
    }

    private void drawBottomRight(Canvas canvas) {
        if (bottomRightRadius > 0) {
            int w = getWidth();
            int h = getHeight();
            Path path = new Path();
            path.moveTo(w - bottomRightRadius, h);
            path.lineTo(w, h);
            path.lineTo(w, h - bottomRightRadius);

            RectF ovalF = new RectF(w - 2 * bottomRightRadius, h - 2 * bottomRightRadius, w, h);
            // Starts at the right point (w, h - r) and sweeps clockwise to the bottom point (w -
            // r, h), which is the path's starting point.
            path.arcTo(ovalF, 0f, 90f);

            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }

}
