/*
 * Binds a list of WayPointInfo to rows showing name, date and formatted location, plus an optional
 * radio button and an optional edit layout. Its list is separate from the caller's and is filled
 * only through clear and addAll, so the caller must refill it and notify after each change to its
 * source. Two flags, toggled and never set directly, decide whether every row shows the radio
 * button and the edit layout. Each bound row tags its controls with its waypoint, and its rename
 * button with the waypoint plus its name field, for click handlers to read.
 */
package com.normerex.tacticalnavigation.waypoint.way_points;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.model.WayPointInfo;

import java.util.ArrayList;

public class WayPointsRva extends RecyclerView.Adapter<WayPointsRva.SubscriberInfoHolder> {

    private ArrayList<WayPointInfo> wayPointsInfo;
    private WayPointPrepareActivity context;
    private boolean showRadioBtn, showEditLyt;

    public WayPointsRva(WayPointPrepareActivity context) {
        wayPointsInfo = new ArrayList<>();
        // Both start hidden; since they are only toggled, the caller must track how many times
        // each has been flipped.
        this.showRadioBtn = false;
        this.showEditLyt = false;
        this.context = context;
    }

    public void clear() {
        wayPointsInfo.clear();
    }

    public void addAll(ArrayList<WayPointInfo> wayPointsInfo) {
        this.wayPointsInfo.addAll(wayPointsInfo);
    }

    @Override
    public int getItemCount() {
        return wayPointsInfo.size();
    }

    @Override
    public SubscriberInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubscriberInfoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.waypoint_way_point_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(SubscriberInfoHolder holder, final int position) {
        // The position must be inside this adapter's list, so the list and the notifications sent
        // to it must agree.
        WayPointInfo wayPointInfo = wayPointsInfo.get(position);
        if (showRadioBtn) {
            holder.radioBtn.setVisibility(View.VISIBLE);
            holder.radioBtn.setChecked(wayPointInfo.radioBtnStat);
        } else {
            holder.radioBtn.setVisibility(View.GONE);
        }
        if (showEditLyt) holder.editLyt.setVisibility(View.VISIBLE);
        else holder.editLyt.setVisibility(View.GONE);
        holder.name.setText(wayPointInfo.name);

        //date
        String[] dates = context.methods.getWayPointDate(wayPointInfo.time);
        String monthDayDate = dates[0];
        String dayMonthDate = dates[1];
        if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.waypoint_monthDayDate)))
            holder.date.setText("Date: " + monthDayDate);
        else holder.date.setText("Date: " + dayMonthDate);


        // latLng is parsed on every bind; a value not in "lat,lng" form throws here, because this
        // method catches nothing.
        String[] loc = wayPointInfo.latLng.split(",");
        double latitude = Double.parseDouble(loc[0]);
        double longitude = Double.parseDouble(loc[1]);

        holder.location.setText(context.methods.getCoordinateByFormat(latitude, longitude));
        holder.navigateImg.setTag(wayPointInfo);
        holder.radioBtn.setTag(wayPointInfo);

        holder.editDelete.setTag(wayPointInfo);
        // The fragment casts the second element to EditText, so the layout's name view must be an
        // EditText.
        Object[] objects = {wayPointInfo, holder.name};
        holder.rename.setTag(objects);
    }

    /**
     * Flips the flag rather than setting it; rows change only after the caller calls
     * notifyDataSetChanged.
     */
    public void setRadioBtnBoolean() {
        this.showRadioBtn = !this.showRadioBtn;
    }

    public void setEditBoolean() {
        this.showEditLyt = !this.showEditLyt;
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding does not search the
     * view tree again.
     */
    class SubscriberInfoHolder extends RecyclerView.ViewHolder {
        private TextView name, date, location;
        private RadioButton radioBtn;
        private ImageView navigateImg;
        private LinearLayout editLyt;
        private Button editDelete, rename;

        public SubscriberInfoHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.wayPointCellName);
            date = itemView.findViewById(R.id.wayPointCellDate);
            location = itemView.findViewById(R.id.wayPointCellLocation);
            radioBtn = itemView.findViewById(R.id.wayPointCellRadioBtn);
            navigateImg = itemView.findViewById(R.id.wayPointCellNavigate);
            editLyt = itemView.findViewById(R.id.wayPointCellEditLyt);
            editDelete = itemView.findViewById(R.id.wayPointCellEditDelete);
            rename = itemView.findViewById(R.id.wayPointCellRename);
        }
    }
}
