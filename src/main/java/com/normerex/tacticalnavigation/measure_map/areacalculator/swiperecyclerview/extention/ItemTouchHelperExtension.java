package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and swipe for list rows, on androidx ItemTouchHelper. A row handed to startDrag follows the
 * finger: moved up or down it is dragged, moved sideways it is swiped. A row swiped past half its
 * action width (rows that are an {@link Extension}) stays open with its actions shown until
 * {@link #closeOpened()}.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    // The row touched through startDrag, until the finger's first move picks drag or swipe.
    private RecyclerView.ViewHolder mPending;
    private float mDownX;
    private float mDownY;

    private final RecyclerView.OnItemTouchListener mDirectionListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mPending = null;
                mDownX = event.getX();
                mDownY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE && mPending != null) {
                float dx = Math.abs(event.getX() - mDownX);
                float dy = Math.abs(event.getY() - mDownY);
                int slop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
                if (dx > slop || dy > slop) {
                    RecyclerView.ViewHolder holder = mPending;
                    mPending = null;
                    if (dx > dy) startSwipe(holder);
                    else ItemTouchHelperExtension.super.startDrag(holder);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mPending = null;
            }
            return false;
        }
    };

    public ItemTouchHelperExtension(Callback callback) {
        super(callback);
        mCallback = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) return;
        if (mRecyclerView != null) mRecyclerView.removeOnItemTouchListener(mDirectionListener);
        // Added first, so it sees each move before the helper and the list decide on it.
        if (recyclerView != null) recyclerView.addOnItemTouchListener(mDirectionListener);
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        mPending = viewHolder;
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
