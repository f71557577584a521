package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview;

import android.content.Context;

/**
 * The theme's list divider under each row of a vertical list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
