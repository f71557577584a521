/*
 * Clips its image to a rounded rectangle. Each onDraw rebuilds the clip path from the view's
 * current size, clips the canvas, lets the image view draw inside it, then restores the canvas.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The gallery thumbnail: an image clipped to rounded corners, a fifth of its shorter side.
 */
public class RoundedRotateImageView extends AppCompatImageView {
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundedRotateImageView(Context context) {
        super(context);
    }

    public RoundedRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200×120 view gives a radius of 120/5 = 24.
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving and restoring keeps the clip from affecting anything drawn later on the same
        // canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
