/*
 * Drives drag and swipe gestures for rows of PathsRecyclerAdapter through
 * ItemTouchHelperExtension. A long press starts a vertical drag, and each step of that drag is
 * passed to the adapter's move with the two adapter positions. A swipe is drawn by shifting each
 * row's content view sideways instead of the whole row, and a finished swipe runs no action.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention.ItemTouchHelperExtension;

/**
 * ItemTouchHelper
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags turn off both dragging and swiping for rows of this holder type.
        if (viewHolder instanceof PathsRecyclerAdapter.ItemNoSwipeViewHolder)
            return 0;

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        ((PathsRecyclerAdapter) recyclerView.getAdapter()).move(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        //Dragging
        if (dY != 0 && dX == 0) {
            // Only a purely vertical offset gets the default drawing; a sideways offset falls
            // through to the content-view translation below.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        PathsRecyclerAdapter.ItemBaseViewHolder holder = (PathsRecyclerAdapter.ItemBaseViewHolder) viewHolder;

        //Swiping
        if (viewHolder instanceof PathsRecyclerAdapter.ItemSwipeWithActionWidthNoSpringViewHolder) {
            //  Limit the X-axis translation to the length of the Action
            dX = (dX < -holder.getActionContainer().getWidth()) ? -holder.getActionContainer().getWidth() : dX;

            // With an action container 200 px wide, a dX of -350 becomes -200, so the content
            // stops at the action's edge.
            holder.getViewContent().setTranslationX(dX);

        } else if (viewHolder instanceof PathsRecyclerAdapter.ItemBaseViewHolder) {
            holder.getViewContent().setTranslationX(dX);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
