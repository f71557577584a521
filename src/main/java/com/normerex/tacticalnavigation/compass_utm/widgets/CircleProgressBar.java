/*
 * Draws a ring-shaped progress view in two passes: first a translucent white track around the
 * whole oval, then a white arc over it. The arc's length comes from where progress lies between
 * min and max, clamped to 0..1. Every setter calls invalidate, so a change shows on the next draw.
 */
package com.normerex.tacticalnavigation.compass_utm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from min to max.
 */
public class CircleProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both passes share this oval, which is reset on each draw. It is inset by half the stroke
     * width so the stroke is not cut off at the view's edges.
     */
    private final RectF oval = new RectF();
    private int min = 0;
    private int max = 100;
    /**
     * Progress may lie outside min..max; onDraw clamps it.
     */
    private float progress = 0;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#55FFFFFF"));
        trackPaint.setStrokeWidth(6);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(6);
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = trackPaint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(oval, trackPaint);
        // When max <= min, only the track is drawn, which keeps the division below from using a
        // zero or negative span.
        if (max <= min) return;
        // With min 0 and max 100, progress 25 gives 0.25 and a 90° sweep, 150 clamps to a full
        // ring, and -10 clamps to nothing.
        float fraction = Math.max(0, Math.min(1, (progress - min) / (max - min)));
        // Canvas angle -90 is the top, and a positive sweep runs clockwise.
        canvas.drawArc(oval, -90, 360 * fraction, false, progressPaint);
    }
}
