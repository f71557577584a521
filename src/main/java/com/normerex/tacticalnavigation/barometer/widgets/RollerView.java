/*
 * Draws a horizontally scrolling strip from one drawable resource, tiling two copies side by side
 * so the strip wraps around. Each onDraw shifts the offset by step and paints the tiles into an
 * off-screen bitmap the size of the image. It then stretches that bitmap over the whole view. A
 * step of zero keeps the strip still, and positive and negative steps scroll in opposite
 * directions.
 */
package com.normerex.tacticalnavigation.barometer.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.normerex.tacticalnavigation.R;

public class RollerView extends AppCompatImageView implements SurfaceHolder.Callback {

    /**
     * srcRect spans the whole decoded image and dstRect spans the view, so the cached strip is
     * scaled to fit the view whatever its size.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    /**
     * moveX is the x offset of the first tile in image pixels. It stays within one image width of
     * zero because doDrawRunning resets it to 0 once a full width has scrolled.
     */
    private float moveX = 0;
    private float step = 0;
    private Bitmap background;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;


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
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.barometer_scroll_diagram_icon);
        // The cache matches the image size and uses ARGB_8888, so the CLEAR in doDrawRunning
        // leaves transparent pixels rather than the tiles from the previous frame.
        cacheBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        srcRect.set(0, 0, background.getWidth(), background.getHeight());
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing into the cache here advances the offset exactly once per onDraw call.
        doDrawRunning(cacheCanvas);
        // dstRect is filled on each draw that has a non-zero view size.
        if (getWidth() > 0 && getHeight() > 0) {
            dstRect.set(0, 0, getWidth(), getHeight());
        }
        // Until the view has been given a size, dstRect keeps its initial empty bounds and nothing
        // is drawn.
        if (!dstRect.isEmpty()) {
            canvas.drawBitmap(cacheBitmap, srcRect, dstRect, null);
        }
    }

    /**
     * Advances the scroll offset by step and draws the background twice so it wraps around seamlessly.
     */
    public void doDrawRunning(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        moveX += step;
        // Rightward case: for image width 200 and moveX 50, tiles land at 50 and -150 and cover 0
        // to 250. When moveX reaches 200 the second tile would start at 0, so the offset snaps
        // back to 0 and a single tile is drawn.
        if (moveX >= 0) {
            float backGroundX = moveX - background.getWidth();
            if (backGroundX >= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, backGroundX, 0, null);
            }
        } else {
            // Leftward case: for width 200 and moveX -50, tiles land at -50 and 150. At -200 or
            // below the second tile would reach 0, so the offset resets.
            float backGroundX = background.getWidth() - Math.abs(moveX);
            if (backGroundX <= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, backGroundX, 0, null);
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    public float getStep() {
        return step;
    }

    /**
     * Pixels added to moveX on each draw; the sign picks the direction.
     */
    public void setStep(float step) {
        this.step = step;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
