package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and swipe for list rows, on androidx ItemTouchHelper. A row swiped past half its action
 * width (rows that are an {@link Extension}) stays open with its actions shown until
 * {@link #closeOpened()}.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    private final Callback mCallback;
    private RecyclerView mRecyclerView;

    public ItemTouchHelperExtension(Callback callback) {
        super(callback);
        mCallback = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Closes the row left open by the last swipe. Binding the row again detaches its swiped view,
     * and the helper then clears that view.
     */
    public void closeOpened() {
        RecyclerView.ViewHolder opened = mCallback.mOpened;
        mCallback.mOpened = null;
        if (opened == null || mRecyclerView == null || mRecyclerView.getAdapter() == null)
            return;
        int position = opened.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
            mRecyclerView.getAdapter().notifyItemChanged(position);
    }

    public abstract static class Callback extends ItemTouchHelper.Callback {

        private RecyclerView.ViewHolder mOpened;

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ACTION_STATE_SWIPE)
                mOpened = viewHolder;
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof Extension) {
                float actionWidth = ((Extension) viewHolder).getActionWidth();
                int width = viewHolder.itemView.getWidth();
                if (actionWidth > 0 && width > 0)
                    return actionWidth / 2f / width;
            }
            return super.getSwipeThreshold(viewHolder);
        }

        /**
         * A cleared row is drawn once more at rest, so whatever onChildDraw moved goes back.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            onChildDraw(new Canvas(), recyclerView, viewHolder, 0f, 0f, ACTION_STATE_IDLE, false);
        }
    }
}
