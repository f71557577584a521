package com.normerex.tacticalnavigation.navigation_camera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical tilt scale for the left edge of the camera screen: the angle set by setDegrees sits
 * in the middle, and the view's height spans RANGE_DEGREES of angles, larger ones above. Ticks
 * every 5°, longer ones with their number every 15°, and a marker at the middle.
 */
public class RollerViewLeft extends View {
    private static final int RANGE_DEGREES = 90;

    private float degrees = 0;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path markerPath = new Path();

    public RollerViewLeft(Context context) {
        super(context);
        init();
    }

    public RollerViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RollerViewLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        markerPaint.setColor(Color.RED);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    // Angle in degrees shown in the middle of the scale
    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0)
            return;

        float center = height / 2f;
        float pxPerDegree = height / (float) RANGE_DEGREES;
        textPaint.setTextSize(width * 0.3f);

        // Every multiple of 5° within half the range either side of the angle. Example: angle 10
        // draws -35 at the bottom up to 55 at the top.
        int first = (int) Math.ceil((degrees - RANGE_DEGREES / 2f) / 5f) * 5;
        for (int angle = first; angle <= degrees + RANGE_DEGREES / 2f; angle += 5) {
            float y = center - (angle - degrees) * pxPerDegree;
            float tick;
            if (angle % 15 == 0) {
                tick = 0.35f;
                canvas.drawText(String.valueOf(angle), width * 0.95f, y + textPaint.getTextSize() / 3, textPaint);
            } else {
                tick = 0.2f;
            }
            canvas.drawLine(0, y, width * tick, y, linePaint);
        }

        float half = width * 0.12f;
        markerPath.reset();
        markerPath.moveTo(0, center - half);
        markerPath.lineTo(0, center + half);
        markerPath.lineTo(half * 1.5f, center);
        markerPath.close();
        canvas.drawPath(markerPath, markerPaint);
    }
}
