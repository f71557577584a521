/*
 * Binds a list of name/value coordinate rows to cells and highlights the row whose position equals
 * the activity's stored coordinate format. The owning fragment replaces the data by calling clear
 * and then addAll. Neither method notifies the RecyclerView, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.normerex.tacticalnavigation.navigation_camera.coordinates;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.model.CoordinateInfo;

import java.util.ArrayList;

public class CoordinatesRva extends RecyclerView.Adapter<CoordinatesRva.MyViewHolder> {

    private NavigationCameraPrepareActivity context;

    /**
     * Owned by the adapter. addAll copies the caller's elements into it, so the caller's list
     * object itself is not kept.
     */
    private ArrayList<CoordinateInfo> coordinatesInfo = new ArrayList<CoordinateInfo>();

    public CoordinatesRva(NavigationCameraPrepareActivity context) {
        this.context = context;
    }

    public void clear() {
        coordinatesInfo.clear();
    }

    public void addAll(ArrayList<CoordinateInfo> coordinatesInfo) {
        this.coordinatesInfo.addAll(coordinatesInfo);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_camera_coordinate_cell, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        CoordinateInfo coordinateInfo = coordinatesInfo.get(position);
        holder.name.setText(coordinateInfo.name);
        holder.value.setText(coordinateInfo.value);
        // Selection goes by position only. With format 2 stored, the third row is drawn in blue
        // with the selected background and every other row in white, so row order must match the
        // format indices.
        if (position == context.configSettings.getCoordinateFormat()) {
            holder.img.setBackgroundResource(R.drawable.navigation_camera_box_cycle_selected);
            holder.name.setTextColor(Color.parseColor("#0083FE"));
            holder.value.setTextColor(Color.parseColor("#0083FE"));
        } else {
            holder.img.setBackgroundResource(R.drawable.navigation_camera_box_cycle_unselected);
            holder.name.setTextColor(context.getResources().getColor(R.color.white));
            holder.value.setTextColor(context.getResources().getColor(R.color.white));
        }
        // Tags the cell's layout with the position at bind time. The tag is overwritten whenever
        // the holder is rebound to another row.
        holder.mainLyt.setTag(position);
    }

    @Override
    public int getItemCount() {
        return coordinatesInfo.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLyt;
        private TextView name;
        private TextView value;
        private ImageView img;

        MyViewHolder(View itemView) {
            super(itemView);

            mainLyt = itemView.findViewById(R.id.coordinateCellMainLyt);
            name = itemView.findViewById(R.id.coordinateCellName);
            value = itemView.findViewById(R.id.coordinateCellValue);
            img = itemView.findViewById(R.id.coordinateCellImg);
        }
    }
}
