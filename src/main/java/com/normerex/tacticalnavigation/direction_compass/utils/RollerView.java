/*
 * Draws a horizontally scrolling strip from a fixed drawable and moves it by a caller-set step on
 * each draw pass. Every constructor calls init to decode the bitmap and enable drawing. onDraw
 * lets ImageView draw first, then doDrawRunning shifts the offset and paints two side-by-side
 * copies so the strip wraps. The offset moveX and step are the only state the passes share, and
 * setStep changes both speed and direction.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.normerex.tacticalnavigation.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {

    private Bitmap background;
    private float moveX = 0;
    private float step = 0;

    public RollerView(Context context) {
        super(context);
        init();
    }

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.direction_compass_roller_image);
        // Clears the will-not-draw flag so onDraw runs and the strip is painted even when no image
        // is set on the ImageView.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDrawRunning(canvas);
    }

    /**
     * Scrolls the background by the current step and draws it twice so the image wraps around.
     */
    public void doDrawRunning(Canvas canvas) {
        // The subtraction and division are done in ints before the float conversion, so the
        // vertical centring offset is truncated: a 101 px view with a 50 px bitmap gives 25.
        float dx = (getHeight() - background.getHeight()) / 2;
        // The offset moves once per draw pass, so speed is step pixels per redraw, and a negative
        // step scrolls left.
        moveX = moveX + step;

        if (moveX >= 0) {
            // With width 100 and moveX 30, the second copy goes at -70 and fills the gap left of
            // the first; once moveX reaches 100 the offset restarts at 0.
            float x2 = moveX - background.getWidth();

            if (x2 >= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, dx, null);
            } else {
                canvas.drawBitmap(background, moveX, dx, null);
                canvas.drawBitmap(background, x2, dx, null);
            }

        } else {
            // Mirror case: with moveX -30 the first copy sits at -30 and the second at 70; at -100
            // or below the offset resets to 0.
            float x2 = background.getWidth() - (-moveX);
            if (x2 <= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, dx, null);
            } else {
                canvas.drawBitmap(background, moveX, dx, null);
                canvas.drawBitmap(background, x2, dx, null);
            }

        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    public float getStep() {
        return step;
    }

    public void setStep(float step) {
        this.step = step;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
