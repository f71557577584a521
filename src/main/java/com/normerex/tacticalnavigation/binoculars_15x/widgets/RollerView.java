/*
 * Draws one image as an endless horizontal strip: each draw shifts it by a set step and tiles a
 * second copy into the gap the shift leaves. init decodes the image once and makes an offscreen
 * bitmap of the same size. onDraw renders the shifted strip into that bitmap through
 * doDrawRunning, then scales it to the view's bounds. Callers set the speed with setStep, and the
 * offset advances once per onDraw, so the scroll rate follows how often the view is redrawn.
 */
package com.normerex.tacticalnavigation.binoculars_15x.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.normerex.tacticalnavigation.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {

    private Canvas cacheCanvas;
    private Bitmap background;
    private Bitmap cacheBitmap;

    /**
     * Offset of the first copy in image pixels; the wrap checks in doDrawRunning keep it within
     * one image width of zero.
     */
    private float moveX = 0f;
    /**
     * Pixels added to moveX on each draw: positive moves the strip right, negative left, zero
     * holds it still.
     */
    private float step = 0.0f;

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    public RollerView(Context context)
    {
        super(context);
        init();
    }

    public RollerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RollerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        Resources res = getContext().getResources();

        background = BitmapFactory.decodeResource(res, R.drawable.binoculars_15x_picker_layer2);
        cacheBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);

        srcRect.set(0, 0, background.getWidth(), background.getHeight());

        setWillNotDraw(false);
    }


    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);

        doDrawRunning(cacheCanvas);

        // The size is still 0 while the constructor runs, so the target rect is filled on each
        // draw that has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            dstRect.set(0, 0, getWidth(), getHeight());
        }

        // Until the view has a size the target rect stays empty and nothing reaches the screen,
        // though the offset still advances.
        if(!dstRect.isEmpty()) {
            canvas.drawBitmap(cacheBitmap, srcRect, dstRect, null);
        }
    }

    public void doDrawRunning(Canvas canvas)
    {
        // Clear the reused bitmap so the last frame does not show through transparent parts of the
        // image.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        moveX += step;
        // Example with width 400: moveX 100 draws copies at 100 and -300, covering 0 to 400; once
        // moveX reaches 400 it snaps to 0 and any overshoot is dropped.
        if (moveX >= 0) {
            float backgoundXTemp = moveX - background.getWidth();
            if (backgoundXTemp >= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, backgoundXTemp, 0, null);
            }

        } else {
            // Mirror case: moveX -100 with width 400 draws copies at -100 and 300; at -400 or
            // below the offset snaps to 0.
            float widthTemp = background.getWidth() - (-moveX);
            if (widthTemp <= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, widthTemp, 0, null);
            }
        }
    }


    public float getStep()
    {
        return step;
    }

    public void setStep(float step)
    {
        this.step = step;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
