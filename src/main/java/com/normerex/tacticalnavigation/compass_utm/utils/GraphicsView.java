/*
 * Draws the label "360" twice. It first draws it in gray with its text-bounds rectangle outlined,
 * with the canvas shifted to (200, 400). It then draws it in red at that same point after a canvas
 * rotation about the label's centre. The loop runs once and rotates by 0°, so the red text lands
 * on top of the gray text.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphicsView extends View {
    private static final String MY_TEXT = "demo: Draw Text on Curve";
    private Path mArc;
    private Paint mPaintText;

    public GraphicsView(Context context) {
        super(context);
        init();
    }

    public GraphicsView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init(){
        mArc = new Path();

        RectF oval = new RectF(100,100,200,250);

        mArc.addArc(oval, -180, 200);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(0xFFFFFFFF);
        mPaintText.setTextSize(80);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        float startx=0;
        float starty=0;
        mPaintText.setColor(Color.GRAY);
        Rect bounds = new Rect();
        // Bounds are measured from the text's baseline origin, so after translating by (x, y) the
        // rectangle drawn from them outlines the gray text.
        mPaintText.getTextBounds("360", 0, 3, bounds);

        int x=200;
        int y=400;

        canvas.translate(x, y);
        mPaintText.setStyle(Paint.Style.FILL);
        canvas.drawText("360",startx,starty,mPaintText);
        mPaintText.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds,mPaintText);
        canvas.translate(-x, -y);
        int r=0;
        for(int count = 0; count < 1; count++) {
            mPaintText.setColor(Color.RED);
            // The pivot is the bounds centre shifted by (x, y), which is the point where the red
            // text is drawn.
            canvas.rotate(r, x+bounds.exactCenterX(), y+bounds.exactCenterY());
            mPaintText.setStyle(Paint.Style.FILL);
            canvas.drawText("360",x,y+count*20,mPaintText);

            r+=45;
        }
    }
}
