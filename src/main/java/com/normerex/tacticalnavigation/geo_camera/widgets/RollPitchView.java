package com.normerex.tacticalnavigation.geo_camera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A roll or pitch scale: the angle set by setDegrees sits in the middle, and the view's length
 * (its width, or its height when vertical) spans rangeDegrees. Callers pass the angle plus 180, so
 * the labels read the angle itself: level is 0. Ticks every 5°, longer every 15°, the angle
 * written every 45°, and a mark in the middle.
 */
public class RollPitchView extends View {

    private float degrees = 0;
    private int rangeDegrees = 180;
    private boolean isVertical = false;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RollPitchView(Context context) {
        this(context, null);
    }

    public RollPitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setRangeDegrees(int rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void setIsVertical(boolean isVertical) {
        this.isVertical = isVertical;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A vertical scale is the horizontal one turned a quarter clockwise.
        float length = isVertical ? getHeight() : getWidth();
        float depth = isVertical ? getWidth() : getHeight();
        if (length <= 0 || depth <= 0 || rangeDegrees <= 0) return;
        if (isVertical) {
            canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -depth);
        }

        float center = length / 2f;
        float pxPerDegree = length / rangeDegrees;
        textPaint.setTextSize(depth * 0.3f);
        int first = (int) Math.ceil((degrees - rangeDegrees / 2f) / 5f) * 5;
        for (int angle = first; angle <= degrees + rangeDegrees / 2f; angle += 5) {
            float x = center + (angle - degrees) * pxPerDegree;
            // Labels as -180..180 around level.
            int shown = ((angle - 180) % 360 + 540) % 360 - 180;
            float tick = shown % 15 == 0 ? 0.3f : 0.15f;
            if (shown % 45 == 0) {
                canvas.drawText(String.valueOf(shown), x, depth * 0.4f + textPaint.getTextSize(), textPaint);
            }
            canvas.drawLine(x, 0, x, depth * tick, linePaint);
        }
        canvas.drawLine(center, 0, center, depth * 0.45f, linePaint);
        if (isVertical) canvas.restore();
    }
}
