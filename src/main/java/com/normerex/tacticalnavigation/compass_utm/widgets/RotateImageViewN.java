/*
 * An AppCompatImageView that adds no behaviour; both constructors pass their arguments straight to
 * the superclass.
 */
package com.normerex.tacticalnavigation.compass_utm.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The camera's gallery thumbnail.
 */
public class RotateImageViewN extends AppCompatImageView {
    public RotateImageViewN(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor.
     */
    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
