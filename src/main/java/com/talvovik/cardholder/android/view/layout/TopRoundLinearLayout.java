/*
 * Gives a linear layout rounded corners by erasing its corner pixels after the children are drawn.
 * It reads the RoundRelativeLayout attributes, but from XML the shared radius fills in only the
 * two top corners. Each bottom corner is rounded only when its own attribute is set. dispatchDraw
 * draws the children into an offscreen layer, cuts the four corner regions with a DST_OUT paint
 * and restores the layer. Each corner region is bounded by two edges and a quarter arc.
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
import android.widget.LinearLayout;

import com.talvovik.cardholder.android.R;

public class TopRoundLinearLayout extends LinearLayout {

    private Paint roundPaint;
    private Paint imagePaint;
    /**
     * Used only when the view is created in code, and then all four corners, the bottom ones
     * included, are rounded by 20 pixels.
     */
    private float topLeftRadius = 20;
    private float topRightRadius = 20;
    private float bottomLeftRadius = 20;
    private float bottomRightRadius = 20;

    public TopRoundLinearLayout(Context context) {
        this(context, null);
    }

    public TopRoundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopRoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout);
            // For example, radius="12dp" alone gives 12dp top corners and square bottom corners,
            // because the bottom lookups below fall back to 0 instead of radius.
            float radius = a.getDimension(R.styleable.RoundRelativeLayout_radius, 0);
            topLeftRadius = a.getDimension(R.styleable.RoundRelativeLayout_topLeftRadius, radius);
            topRightRadius = a.getDimension(R.styleable.RoundRelativeLayout_topRightRadius, radius);
            bottomLeftRadius = a.getDimension(R.styleable.RoundRelativeLayout_bottomLeftRadius, 0);
            bottomRightRadius = a.getDimension(R.styleable.RoundRelativeLayout_bottomRightRadius, 0);
            a.recycle();
        }

        roundPaint = new Paint();
        roundPaint.setColor(Color.WHITE);
        roundPaint.setAntiAlias(true);
        roundPaint.setStyle(Paint.Style.FILL);
        // The fill color is irrelevant under DST_OUT: only the source alpha counts, and the opaque
        // paint removes the covered destination pixels completely.
        roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        imagePaint = new Paint();
        imagePaint.setXfermode(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveFlags = Canvas.ALL_SAVE_FLAG;

        // The children are drawn into a separate layer sized to the canvas, so the corner cuts
        // affect only this layer. They do not reach content already drawn beneath the view.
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

        // Compositing the layer back with a plain paint leaves the cut corners transparent.
        canvas.restore();
    }

    private void drawTopLeft(Canvas canvas) {
        if (topLeftRadius > 0) {
            Path path = new Path();

            path.moveTo(0, topLeftRadius);
            path.lineTo(0, 0);
            path.lineTo(topLeftRadius, 0);

            RectF oval = new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2);
            // The arc goes from the oval's top point (r, 0), where the path ends, counterclockwise
            // to its left point (0, r); close() then joins that point with the starting point.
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
            // The arc begins at (w, r), the path's current point, and turns counterclockwise to (w
            // - r, 0), which is the point the path started from.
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
            // The arc runs clockwise from the oval's bottom point (r, h) to its left point (0, h -
            // r). With h = 100 and r = 10, the circle is centered at (10, 90).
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
            // The arc runs clockwise from (w, h - r) to (w - r, h), returning to the path's first
            // point before close().
            path.arcTo(ovalF, 0f, 90f);

            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }

}
