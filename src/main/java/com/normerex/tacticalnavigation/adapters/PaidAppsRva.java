/*
 * Feeds a RecyclerView with AppInfo entries, one paid_app_cell row each, and shares the same flow
 * as the free list. clear and addAll fill the list, and RecyclerView sizes it through
 * getItemCount. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder with the
 * name, a number offset from the position, and a Glide-loaded icon tied to the PrepareActivity.
 */
package com.normerex.tacticalnavigation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.normerex.tacticalnavigation.PrepareActivity;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.model.AppInfo;

import java.util.ArrayList;

public class PaidAppsRva extends RecyclerView.Adapter<PaidAppsRva.SubscriberInfoHolder>{
    private PrepareActivity context;
    private ArrayList<AppInfo>paidApps =  new ArrayList<>();

    public PaidAppsRva(PrepareActivity paidAppsActivity){
        context =  paidAppsActivity;
    }
    public void clear() {
        paidApps.clear();
    }
    /**
     * Appends the passed items to paidApps despite the parameter's name, and leaves any earlier
     * entries in place unless clear runs first.
     */
    public void addAll(ArrayList<AppInfo> freeApps){
        this.paidApps.addAll(freeApps);
    }

    @Override
    public int getItemCount() {
        return paidApps.size();
    }

    @NonNull
    @Override
    public SubscriberInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout params, and RecyclerView does the attaching.
        View V =  LayoutInflater.from(parent.getContext()).inflate(R.layout.paid_app_cell,parent,false);
        return new SubscriberInfoHolder(V);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriberInfoHolder holder, int position) {
        AppInfo appInfo =  paidApps.get(position);
        Glide.with(context).load(appInfo.icon).into(holder.icon);
        holder.name.setText(appInfo.name);
        // The shown number is the position plus five: position 0 shows "5" and position 2 shows
        // "7".
        holder.position.setText(String.valueOf(position+5));
        // Stores the adapter position as the icon's tag for code that only has the view.
        holder.icon.setTag(position);
    }
    class SubscriberInfoHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView position;
        private ImageView icon;
        public SubscriberInfoHolder(@NonNull View itemView) {
            super(itemView);
            // These ids belong to paid_app_cell, so this holder only works with rows inflated
            // above.
            name =  itemView.findViewById(R.id.paidAppCellName);
            position =  itemView.findViewById(R.id.paidAppCellPosition);
            icon =  itemView.findViewById(R.id.paidAppCellIcon);
        }
    }
}
