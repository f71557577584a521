/*
 * Feeds a RecyclerView with AppInfo entries, one free_app_cell row each. The owner fills the list
 * through clear and addAll. RecyclerView then reads getItemCount, inflates rows in
 * onCreateViewHolder, and has onBindViewHolder fill each holder with the name, a one-based rank
 * and the icon, which Glide loads tied to the PrepareActivity.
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

public class FreeAppsRva extends RecyclerView.Adapter<FreeAppsRva.SubscriberInfoHolder>{
    private PrepareActivity context;
    /**
     * The adapter keeps its own list, and addAll copies the passed items into it, so later changes
     * to the caller's list do not show here.
     */
    private ArrayList<AppInfo>freeApps =  new ArrayList<>();

    public FreeAppsRva(PrepareActivity paidAppsActivity){
        context =  paidAppsActivity;
    }
    public void clear() {
        freeApps.clear();
    }
    public void addAll(ArrayList<AppInfo> freeApps){
        this.freeApps.addAll(freeApps);
    }

    @Override
    public int getItemCount() {
        return freeApps.size();
    }

    @NonNull
    @Override
    public SubscriberInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent lets the layout's params apply.
        View V =  LayoutInflater.from(parent.getContext()).inflate(R.layout.free_app_cell,parent,false);
        return new SubscriberInfoHolder(V);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriberInfoHolder holder, int position) {
        AppInfo appInfo =  freeApps.get(position);
        Glide.with(context).load(appInfo.icon).into(holder.icon);
        holder.name.setText(appInfo.name);
        // Ranks start at one: position 0 shows "1" and position 4 shows "5".
        holder.position.setText(String.valueOf(position+1));
        // Tags the icon view with its adapter position so code holding only the view can find the
        // row.
        holder.icon.setTag(position);
    }
    class SubscriberInfoHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView position;
        private ImageView icon;
        public SubscriberInfoHolder(@NonNull View itemView) {
            super(itemView);
            // The lookups run once per holder, so each rebind reuses these references.
            name =  itemView.findViewById(R.id.freeAppCellName);
            position =  itemView.findViewById(R.id.freeAppCellPosition);
            icon =  itemView.findViewById(R.id.freeAppCellIcon);
        }
    }
}
