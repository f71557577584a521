/*
 * Applies the bold typeface in both constructors, looking it up through Typefaces by the asset
 * name held in the string resource.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;

/**
 * A text view in the app's bold font (assets/fonts, R.string.font_arial_bold).
 */
public class TextViewWithFont extends AppCompatTextView {

    public TextViewWithFont(Context context) {
        super(context);
        init(context);
    }

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The layout editor skips the font lookup, so previews show the default typeface.
        if (isInEditMode()) return;
        setTypeface(Typefaces.get(context, context.getString(R.string.font_arial_bold)));
    }
}
