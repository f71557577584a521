/*
 * Draws a target image in the middle of the view and, unless only the target is requested, a grey
 * square grid aligned to the target's edges. The target is one fifth of the view width, and grid
 * lines repeat at that spacing outward in all four directions. The setters for the target-only
 * flag call invalidate, so the view redraws with the new setting.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.normerex.tacticalnavigation.R;

public class GridView extends View {

    private Bitmap crossBitmap;
    private Paint gridPaint;

    /**
     * When true, onDraw stops after drawing the target and no grid lines are drawn.
     */
    private boolean showOnlyTaget = false;

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowOnlyTarget(boolean value) {
        showOnlyTaget = value;
        invalidate();
    }

    public void toggleShowOnlyTarget() {
        showOnlyTaget = !showOnlyTaget;
        invalidate();
    }
    public boolean getShowOnlyTarget() {
        return showOnlyTaget;
    }

    /**
     * Reused across draws so that onDraw allocates no new rectangle each frame.
     */
    private final Rect dstRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Nothing is drawn before the view has a measured size.
        if(width > 0 && height > 0) {
            // Example: a 1000 × 1500 view gives gridSize 200, startX 400 and startY 650.
            int gridSize = width / 5;
            // Load the target bitmap and grid paint once
            if (crossBitmap == null) {
                // The bitmap doubles as the setup flag, so gridPaint is created the first time the
                // bitmap is loaded.
                crossBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.direction_compass_img_target);

                //Grid setup
                gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                gridPaint.setStyle(Paint.Style.STROKE);
                gridPaint.setColor(Color.parseColor("#afafaf"));
                gridPaint.setStrokeWidth(1);
            }

            // Draw the target bitmap in the center of the canvas
            int startX = (width - gridSize) / 2;
            int startY = (height - gridSize) / 2;
            dstRect.set(startX, startY,startX + gridSize, startY + gridSize);

            // A null source rectangle draws the whole bitmap scaled into dstRect.
            canvas.drawBitmap(crossBitmap, null, dstRect, null);

            if(showOnlyTaget) {
                return;
            }

            // Draw grid
            //vertical
            int x = startX;
            // Lines step outward from the target's left edge in both directions, so grid lines
            // always pass through the target edges. With startX 400 and gridSize 200, they fall at
            // 400, 200 and 0, then 400, 600, 800 and 1000; the start line is drawn twice.
            while(x >= 0) {
                canvas.drawLine(x, 0, x, height, gridPaint);
                x -= gridSize;
            }

            x = startX;
            while(x <= width) {
                canvas.drawLine(x, 0, x, height, gridPaint);
                x += gridSize;
            }

            //horizontal
            int y = startY;
            // Same for rows. With startY 650, they fall at 650, 450, 250 and 50 going up, then
            // 650, 850, 1050, 1250 and 1450 going down.
            while(y >= 0) {
                canvas.drawLine(0, y, width, y, gridPaint);
                y -= gridSize;
            }

            y = startY;
            while(y <= height) {
                canvas.drawLine(0, y, width, y, gridPaint);
                y += gridSize;
            }

        }
    }
}
