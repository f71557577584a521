/*
 * Adapter showing the hosting activity's pin list, one row per PinsInfo with its name or timestamp
 * and its address. It keeps no copy of the list: the count and each row are read from
 * context.totalPinsInfo on every call, so whoever changes that list must notify the adapter. An
 * edit flag decides, at bind time, whether each row's edit panel animates open to a fixed width or
 * closed to zero.
 */
package com.normerex.tacticalnavigation.street_view.library;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;

public class LibraryRva extends RecyclerView.Adapter<LibraryRva.SubscriberInfoHolder>{

    private StreetViewPrepareActivity context;
    /**
     * Starts false, so rows first bind with the edit panel closed.
     */
    private boolean showEditLyt = false;


    public LibraryRva(StreetViewPrepareActivity context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so the count reflects a mutation as soon as it happens.
        return context.totalPinsInfo.size();
    }

    @NonNull
    @Override
    public SubscriberInfoHolder onCreateViewHolder(@NonNull ViewGroup parent,int viewType) {
        SubscriberInfoHolder holder = new SubscriberInfoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.street_view_library_cell, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final SubscriberInfoHolder holder, int i) {

        final PinsInfo pinsInfo = context.totalPinsInfo.get(i);
        if(showEditLyt){
            // Animate over 300 ms from the current measured width to the configured edit width. A
            // panel already at that width animates from the value to itself, so rebinding the same
            // state shows no jump.
            ValueAnimator vale = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(),(int)context.getResources().getDimension(R.dimen.street_view_library_edit_width));
            vale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams2 = holder.editLyt.getLayoutParams();
                    layoutParams2.width = val;
                    holder.editLyt.setLayoutParams(layoutParams2);
                }
            });
            vale.setDuration(300);
            vale.start();
        }else{
            // Closing mirrors opening, with zero as the target width.
            ValueAnimator vale = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(),0);
            vale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams2 = holder.editLyt.getLayoutParams();
                    layoutParams2.width = val;
                    holder.editLyt.setLayoutParams(layoutParams2);
                }
            });
            vale.setDuration(300);
            vale.start();
        }
        // display the name of the pin, or its date and time when it has none
        if(pinsInfo.name == null){
            String date;
            // The date part is element 0 of convertLongToDate when the setting equals the
            // month-day format string, and element 1 otherwise.
            if (context.configSettings.getDateFormat()
                    .equals(context.getResources().getString(R.string.street_view_monthDayDate)))
                date = context.methods.convertLongToDate(pinsInfo.date)[0];
            else
                date = context.methods.convertLongToDate(pinsInfo.date)[1];

            String addressTitle;
            // The time part is chosen the same way, element 0 for the 24-hour setting and element
            // 1 otherwise, then joined to the date with a space.
            if (context.configSettings.getTimeFormat()
                    .equals(context.getResources().getString(R.string.street_view_hour24Time)))
                addressTitle = date + " " +
                        context.methods.convertLongToHour(pinsInfo.date)[0];
            else
                addressTitle = date + " " +
                        context.methods.convertLongToHour(pinsInfo.date)[1];
            holder.name.setText(addressTitle);
        }else {
            holder.name.setText(pinsInfo.name);
        }
        holder.address.setText(pinsInfo.address);
        // Each action view carries this row's pin as its tag; rebinding a recycled holder
        // overwrites the tags with the new position's pin.
        holder.navigateImg.setTag(pinsInfo);
        holder.deleteLyt.setTag(pinsInfo);
        holder.renameLyt.setTag(pinsInfo);
    }

    /**
     * Only flips the flag; rows must be rebound, as LibraryFrg does with notifyDataSetChanged,
     * before any panel moves.
     */
    public void setEditBoolean(){
        showEditLyt = !showEditLyt;
    }


    /**
     * Looks up the row's views once when the holder is created, so binding does no view lookups.
     */
    class SubscriberInfoHolder extends RecyclerView.ViewHolder {

        private TextView name, address;
        private LinearLayout navigateImg, editLyt, deleteLyt, renameLyt;

        public SubscriberInfoHolder(View view) {
            super(view);
            name = view.findViewById(R.id.libraryCellNameTxt);
            address = view.findViewById(R.id.libraryCellAddressTxt);
            navigateImg = view.findViewById(R.id.libraryCellNavigateLyt);
            editLyt = view.findViewById(R.id.libraryCellEditLyt);
            deleteLyt = view.findViewById(R.id.libraryCellDeleteLyt);
            renameLyt = view.findViewById(R.id.libraryCellRenameLyt);
        }
    }
}
