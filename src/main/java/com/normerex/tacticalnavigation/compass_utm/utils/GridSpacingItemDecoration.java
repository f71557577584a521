package com.normerex.tacticalnavigation.compass_utm.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid RecyclerView with spanCount columns. With includeEdge the
 * outer edges get the same gap; without it only the gaps between cells are set, shared out so every
 * column keeps the same width.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A cell being removed has no position: it keeps no gap.
        if (position == RecyclerView.NO_POSITION)
            return;
        int column = position % spanCount;

        if (includeEdge) {
            // For 3 columns and 10 px: left 10, 7, 4 and right 3, 6, 10.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount)
                outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // For 3 columns and 10 px: left 0, 3, 6 and right 7, 4, 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
