/*
 * Turns touches into a value and draws from it. onTouchEvent maps each x to a value through
 * setValueFromX and setValue, which notify the listener and invalidate the view. While the thumb
 * is held, pressRunnable repeats on the handler. onDraw maps the value back to a thumb position
 * using the same thumb-radius insets, so the drawn thumb sits where the finger is.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar from -100 to 100 whose thumb rests at the start point 0 in the middle. While
 * the thumb is held away from the middle, the listener hears onSeekBarPressed with the held value
 * every PRESS_INTERVAL ms (a bigger deflection means a faster change); on release the thumb springs
 * back to 0.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onSeekBarPressed(double seekBarValue);

        /**
         * Called on every change, including the reset to 0 on release.
         */
        void onOnSeekBarValueChange(StartPointSeekBar seekBar, double value);
    }

    private static final double MIN_VALUE = -100;
    private static final double MAX_VALUE = 100;
    private static final long PRESS_INTERVAL = 100;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Uses the looper of the thread that builds the view, so pressRunnable and the listener calls
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private OnSeekBarChangeListener listener;
    private double value = 0;
    /**
     * Set on down and cleared on up or cancel; it gates the repeating pressRunnable.
     */
    private boolean pressed;

    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pressed) return;
            // At value 0, the centre or just after release, no press event is sent.
            if (listener != null && value != 0) {
                listener.onSeekBarPressed(value);
            }
            handler.postDelayed(this, PRESS_INTERVAL);
        }
    };

    public StartPointSeekBar(Context context) {
        super(context);
        init();
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(4);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public double getValue() {
        return value;
    }

    private float thumbRadius() {
        // Half the height, but never more than a tenth of the width: a 400×60 view gives min(30,
        // 40) = 30.
        return Math.min(getHeight() / 2f, getWidth() / 10f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                pressed = true;
                setValueFromX(event.getX());
                // Removing first means a repeated down never leaves two loops running.
                handler.removeCallbacks(pressRunnable);
                // The first tick runs on the next pass of the handler's queue, then one follows
                // every PRESS_INTERVAL.
                handler.post(pressRunnable);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValueFromX(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                handler.removeCallbacks(pressRunnable);
                // Springs back to the centre, so the listener gets a change to 0 as well.
                setValue(0);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setValueFromX(float x) {
        float r = thumbRadius();
        float usable = getWidth() - 2 * r;
        // Before layout, or when the view is too narrow for the thumb, touches are ignored and the
        // value stays as it is.
        if (usable <= 0) return;
        // The left end gives MIN_VALUE, the right end MAX_VALUE, the middle 0.
        double fraction = Math.max(0, Math.min(1, (x - r) / usable));
        // With width 400 and r 30, usable is 340. x = 200 gives fraction 0.5 and value 0; x = 30
        // gives -100; any x past 370 is clamped to 100.
        setValue(MIN_VALUE + fraction * (MAX_VALUE - MIN_VALUE));
    }

    private void setValue(double newValue) {
        value = newValue;
        if (listener != null) {
            listener.onOnSeekBarValueChange(this, value);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float cy = getHeight() / 2f;
        canvas.drawLine(r, cy, getWidth() - r, cy, linePaint);
        // The inverse of setValueFromX: value 0 on a 400-wide view with r 30 puts the thumb at x =
        // 200.
        float x = (float) (r + (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE) * (getWidth() - 2 * r));
        // Drawn at 80% of r so the circle stays inside the view's height.
        canvas.drawCircle(x, cy, r * 0.8f, thumbPaint);
    }
}
