package com.normerex.tacticalnavigation.compass_utm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal compass strip: the heading set by setDegrees sits in the middle, and the view's
 * width spans rangeDegrees of headings. Ticks every 5°, longer every 15° with the degrees written
 * under them, and the longest every 45° with N, NE, E ... (labels only where they fit). An
 * optional marker shows the middle.
 */
public class CompassView extends View {
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private float degrees = 0;
    private int rangeDegrees = 180;
    private boolean showMarker = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path markerPath = new Path();

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markerPaint.setColor(Color.RED);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    // Heading in degrees shown in the middle of the strip
    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    // Headings spanned by the view's width, e.g. 270 shows 135° either side of the heading
    public void setRangeDegrees(int rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || rangeDegrees <= 0)
            return;

        float center = width / 2f;
        float pxPerDegree = width / (float) rangeDegrees;
        textPaint.setTextSize(height * 0.28f);
        float textY = height * 0.45f + textPaint.getTextSize();
        // Labels are drawn only where they can't run into their neighbours: the 15° numbers where
        // 15° holds the widest label and a thin gap, the 45° letters, which keep priority, where
        // 45° does.
        float widest = Math.max(textPaint.measureText("NW"), textPaint.measureText("345"))
                + textPaint.getTextSize() / 20;
        boolean numbers = 15 * pxPerDegree >= widest;
        boolean letters = 45 * pxPerDegree >= widest;

        // Every multiple of 5° within half the range either side of the heading. Example: heading
        // 10 and range 270 draws -125 (235) up to 145.
        int first = (int) Math.ceil((degrees - rangeDegrees / 2f) / 5f) * 5;
        for (int angle = first; angle <= degrees + rangeDegrees / 2f; angle += 5) {
            float x = center + (angle - degrees) * pxPerDegree;
            int heading = ((angle % 360) + 360) % 360;
            float tick;
            if (heading % 45 == 0) {
                tick = 0.4f;
                if (letters)
                    canvas.drawText(DIRECTIONS[heading / 45], x, textY, textPaint);
            } else if (heading % 15 == 0) {
                tick = 0.28f;
                if (numbers)
                    canvas.drawText(String.valueOf(heading), x, textY, textPaint);
            } else {
                tick = 0.15f;
            }
            canvas.drawLine(x, 0, x, height * tick, linePaint);
        }

        if (showMarker) {
            float half = height * 0.12f;
            markerPath.reset();
            markerPath.moveTo(center - half, 0);
            markerPath.lineTo(center + half, 0);
            markerPath.lineTo(center, half * 1.5f);
            markerPath.close();
            canvas.drawPath(markerPath, markerPaint);
        }
    }
}
