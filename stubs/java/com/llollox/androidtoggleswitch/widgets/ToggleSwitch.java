/*
 * Stand-in for com.llollox:androidtoggleswitch's ToggleSwitch (no registry serves it): a row of
 * choices, one checked at a time. Here the choices are the child views given in the layout;
 * tapping one checks it (selected state) and tells the listener its position.
 */
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ToggleSwitch extends LinearLayout {

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    private OnChangeListener onChangeListener;
    private int checkedPosition = -1;

    public ToggleSwitch(Context context) {
        super(context);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(v -> {
                setCheckedPosition(position);
                if (onChangeListener != null) {
                    onChangeListener.onToggleSwitchChanged(position);
                }
            });
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Checks the choice at position without telling the listener.
     */
    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
        }
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }
}
