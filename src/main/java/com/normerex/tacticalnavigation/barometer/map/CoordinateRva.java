/*
 * Adapter that shows CoordinateInfo rows, each with a type label and a value, in a RecyclerView.
 * The owner fills it with clear and addAll and then requests the redraw itself, since neither
 * method notifies. Each bound row gets a background chosen by isSelected. Each row layout also
 * carries its CoordinateInfo as its tag, so a click handler can recover the item from the tapped
 * view.
 */
package com.normerex.tacticalnavigation.barometer.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.model.CoordinateInfo;

import java.util.ArrayList;

public class CoordinateRva extends RecyclerView.Adapter<CoordinateRva.SubscriberInfoHolder> {

    /**
     * The live backing list; getAdapterItems hands out this same instance, so changes made through
     * it alter what the adapter shows.
     */
    private ArrayList<CoordinateInfo> coordinatesInfo = new ArrayList<>();
    /**
     * Host activity, used only for the colour lookups in onBindViewHolder.
     */
    private BarometerPrepareActivity context;

    public CoordinateRva(BarometerPrepareActivity context) {
        this.context = context;
    }

    public void clear() {
        this.coordinatesInfo.clear();
    }

    /**
     * Appends without removing duplicates and without notifying; call notifyDataSetChanged
     * afterwards, as MapFrg does.
     */
    public void addAll(ArrayList<CoordinateInfo> items) {
        this.coordinatesInfo.addAll(items);
    }

    public ArrayList<CoordinateInfo> getAdapterItems() {
        return this.coordinatesInfo;
    }

    @Override
    public int getItemCount() {
        return coordinatesInfo.size();
    }

    @NonNull
    @Override
    public SubscriberInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.barometer_coordinate_info_cell, parent, false);
        SubscriberInfoHolder viewHolder = new SubscriberInfoHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriberInfoHolder holder, int position) {
        final CoordinateInfo coordinateInfo = coordinatesInfo.get(position);
        holder.type.setText(coordinateInfo.type);
        holder.value.setText(coordinateInfo.value);

        if (coordinateInfo.isSelected) {
            holder.mainLyt.setBackgroundColor(context.getResources().getColor(R.color.barometer_selected_coordinate_bck));
        } else {
            holder.mainLyt.setBackgroundColor(context.getResources().getColor(R.color.barometer_map_coordinate_all_bck_clr));
        }
        // Tagging the row layout with its item lets code that receives the tapped view read back
        // which coordinate was chosen.
        holder.mainLyt.setTag(coordinateInfo);
    }

    class SubscriberInfoHolder extends RecyclerView.ViewHolder {

        private TextView type, value;
        private LinearLayout mainLyt;

        public SubscriberInfoHolder(View itemView) {
            super(itemView);

            type = (TextView) itemView.findViewById(R.id.coordinateInfoCellType);
            value = (TextView) itemView.findViewById(R.id.coordinateInfoCellValue);

            mainLyt = (LinearLayout) itemView.findViewById(R.id.coordinateInfoCellMainLyt);

        }
    }
}
