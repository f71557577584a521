/*
 * Shows a horizontally scrolling strip that moves a little on every draw pass. Each onDraw call
 * adds step to an offset, clears an off-screen cache the size of a drawable, and draws that
 * drawable twice side by side into it. The cache is then scaled onto the whole view. The offset
 * wraps back to zero after moving one full width either way. The SurfaceHolder callbacks are
 * empty.
 */
package com.normerex.tacticalnavigation.direction_cam.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.normerex.tacticalnavigation.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {
    private Bitmap background;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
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

    /**
     * The cache is made the same size as the background so that srcRect covers the whole cache.
     * setWillNotDraw(false) makes sure onDraw runs.
     */
    private void init() {
        this.background = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.direction_cam_picker_layer2);
        this.cacheBitmap = Bitmap.createBitmap(this.background.getWidth(), this.background.getHeight(),
                Bitmap.Config.ARGB_8888);
        this.cacheCanvas = new Canvas(this.cacheBitmap);

        srcRect.set(0, 0, this.background.getWidth(), this.background.getHeight());

        setWillNotDraw(false);
    }

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDrawRunning(cacheCanvas);
        // dstRect is set only once, the first time the view has a nonzero size, and it is then
        // reused on later draws.
        if (dstRect.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            dstRect.set(0, 0, getWidth(), getHeight());
        }
        if (!dstRect.isEmpty()) {
            canvas.drawBitmap(cacheBitmap, srcRect, dstRect, null);
        }
    }

    public void doDrawRunning(Canvas canvas) {
        // Clearing to transparent stops the previous frame from showing through transparent pixels
        // of the bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Example with a width of 100 and a step of 5: moveX becomes 5, so tempLeft is -95 and the
        // copies are drawn at 5 and -95, covering 0..100. When moveX reaches 100, tempLeft is 0
        // and the offset resets.
        moveX = moveX + step;
        if (moveX >= 0) {
            float tempLeft = moveX - background.getWidth();
            if (tempLeft >= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, tempLeft, 0, null);
            }
        } else {
            // Example with a step of -5: moveX becomes -5, so tempLeft is 95 and the copies are
            // drawn at -5 and 95. At -100, tempLeft is 0 and the offset resets.
            float tempLeft = background.getWidth() - (0 - moveX);
            if (tempLeft <= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, tempLeft, 0, null);
            }
        }
    }

    public float getStep() {
        return step;
    }

    /**
     * The value is in cache-bitmap pixels per draw pass. A positive value scrolls right, a
     * negative one scrolls left, and zero holds the strip still.
     */
    public void setStep(float step) {
        this.step = step;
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

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
