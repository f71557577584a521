package com.normerex.tacticalnavigation.compass_utm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The heading-hold arc around the compass: from the heading held when it started (setStartAngle)
 * to the current heading (setEndAngle), which is always at the top since the dial turns under it.
 * It takes the short way round, so the sweep is at most 180° either side.
 */
public class ArcView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle;
    private float endAngle;

    public ArcView(Context context) {
        super(context);
        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#E53935"));
        paint.setStrokeWidth(8);
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
        invalidate();
    }

    /**
     * Degrees turned since the start, -180..180, positive clockwise.
     */
    public float getSweepAngle() {
        float sweep = (endAngle - startAngle) % 360;
        if (sweep > 180) sweep -= 360;
        if (sweep < -180) sweep += 360;
        return sweep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        float sweep = getSweepAngle();
        // Canvas angles start at 3 o'clock; -90 is the top, where the current heading is. The
        // start heading lies sweep degrees back from it.
        canvas.drawArc(oval, -90 - sweep, sweep, false, paint);
    }
}
