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

/**
 * Class to show Grid and crosshair like a locator
 */

public class GridViewLocation extends View {

    /**
     * Created on the first draw that shows the grid, then reused.
     */
    private Paint gridPaint;
    private boolean showIn3D = false;
    private boolean showOnlyTaget = false;
    private boolean showTarget = true;
    private Bitmap crossBitmap;
    private final Rect dstRect = new Rect();

    public GridViewLocation(Context context) {
        super(context);
    }

    public GridViewLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewLocation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showGrid(boolean show) {
        // Hiding the grid switches to target-only mode, so the cross is still drawn.
        showOnlyTaget = !show;
        invalidate();
    }

    public void toggleShowOnlyTarget() {
        showOnlyTaget = !showOnlyTaget;
        invalidate();
    }

    public void showin3D(boolean showin3D) {
        this.showIn3D = showin3D;
        invalidate();
    }

    public void dontShowTarget() {
        // This does not call invalidate(), so the cross disappears only on the next redraw.
        showTarget = false;
    }

    public boolean getShowOnlyTarget() {
        return showOnlyTaget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int screenWidth = getMeasuredWidth();
        int screenHeight = getMeasuredHeight();
        // Before layout the measured size is zero, and nothing is drawn.
        if (screenWidth > 0 && screenHeight > 0) {

            //Draw the target if necessary
            int squareSize = screenWidth / 5;
            // The target square is one fifth of the width, centred. For example, 1000x1500 gives
            // size 200 with its corner at (400, 650).
            int xCoord = (screenWidth - squareSize) / 2;
            int yCoord = (screenHeight - squareSize) / 2;

            if (showTarget && !showIn3D) {
                if (crossBitmap == null) {
                    // Decoded once on the first draw that shows the target, then kept.
                    this.crossBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.direction_compass_img_target);
                }
                dstRect.set(xCoord, yCoord, xCoord + squareSize, yCoord + squareSize);
                // A null source rect scales the whole bitmap into the square.
                canvas.drawBitmap(this.crossBitmap, null, dstRect, null);
            }
            //If we are not showing the grid return after drawing the cross
            if (showOnlyTaget) {
                // In target-only mode the grid is skipped. With 3D also on, nothing is drawn at
                // all.
                return;
            }
            //But if we are showing the grid, make the paint variable
            if (gridPaint == null) {
                this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.gridPaint.setStyle(Paint.Style.STROKE);
                this.gridPaint.setColor(Color.parseColor("#0a0a0a"));
                this.gridPaint.setStrokeWidth(2f);
            }
            //Draw the vertical lines from center to the left.
            while (xCoord >= 0) {
                canvas.drawLine((float) xCoord, 0f, (float) xCoord, (float) screenHeight, this.gridPaint);
                xCoord -= squareSize;
            }
            // The left pass left xCoord below zero. Restarting from the square's edge keeps every
            // line on a multiple of squareSize, so the square's edges lie on the grid.
            xCoord = (screenWidth - squareSize) / 2;
            //Then draw all the vertical lines from center to the right.
            while (xCoord <= screenWidth) {
                canvas.drawLine((float) xCoord, 0f, (float) xCoord, (float) screenHeight, this.gridPaint);
                xCoord += squareSize;
            }
            //Then draw all the horizontal lines from center to the top.
            while (yCoord >= 0) {
                canvas.drawLine(0f, (float) yCoord, (float) screenWidth, (float) yCoord, this.gridPaint);
                yCoord -= squareSize;
            }
            //Finally, draw all horizontal lines from center to the bottom.
            yCoord = (screenHeight - squareSize) / 2;
            while (yCoord <= screenHeight) {
                canvas.drawLine(0f, (float) yCoord, (float) screenWidth, (float) yCoord, this.gridPaint);
                yCoord += squareSize;
            }
        }
    }
}
