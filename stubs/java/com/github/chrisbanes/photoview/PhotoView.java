/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, not served by any registry reachable here):
 * a plain ImageView fitting the photo to the view. A tap calls the click listener and, when it falls
 * on the photo, the photo tap listener with the tapped point as fractions of the photo's shown size
 * (a click without a touch, e.g. performClick, counts as a tap in the middle).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnPhotoTapListener photoTapListener;
    private float downX, downY;
    private float tapX = -1, tapY = -1;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    tapX = event.getX();
                    tapY = event.getY();
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        float x = tapX, y = tapY;
        tapX = tapY = -1;
        Drawable drawable = getDrawable();
        if (photoTapListener == null || drawable == null) {
            return handled;
        }
        RectF shown;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
        } else {
            // A drawable without a size of its own fills the view.
            shown = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
        }
        if (x < 0) {
            x = shown.centerX();
            y = shown.centerY();
        }
        if (shown.width() > 0 && shown.height() > 0 && shown.contains(x, y)) {
            photoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
            return true;
        }
        return handled;
    }
}
