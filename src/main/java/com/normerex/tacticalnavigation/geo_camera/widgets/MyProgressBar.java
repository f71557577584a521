/*
 * Turns a 90° arc by reposting one frame runnable on the view's own message queue. start() posts
 * the first frame, and stop() or detaching from the window removes it. onDraw sizes the arc from
 * the view's current bounds on each redraw.
 */
package com.normerex.tacticalnavigation.geo_camera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus spinner: a quarter arc that turns while started and stands still after stop().
 */
public class MyProgressBar extends View {

    private static final long FRAME_MS = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle = 0;
    /**
     * Guards start() so a second call cannot queue another copy of the runnable, which would
     * double the step rate.
     */
    private boolean running = false;

    /**
     * Each frame reposts itself, so one post keeps it going until removeCallbacks drops the
     * pending copy.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // 12 degrees a frame is one turn in 0.9 s.
            angle = (angle + 12) % 360;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public MyProgressBar(Context context) {
        this(context, null);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#d7ffc5"));
        paint.setStyle(Paint.Style.STROKE);
    }

    public void start() {
        if (running) return;
        running = true;
        postDelayed(frame, FRAME_MS);
    }

    public void stop() {
        running = false;
        // The angle is kept, so the arc stays where it stopped and a later start() resumes from
        // there.
        removeCallbacks(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the oval is inset by a whole stroke. For
        // a 100×100 view that gives stroke 10 and oval 10..90, so the line reaches 5..95 and stays
        // inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // drawArc counts angles clockwise from three o'clock, so angle is the arc's leading-back
        // edge and the sweep runs 90° past it.
        canvas.drawArc(oval, angle, 90, false, paint);
    }
}
