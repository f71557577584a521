/*
 * Shows one bar cell per satellite in a RecyclerView, from a list that the caller replaces through
 * clear and addAll. Neither of those methods notifies the RecyclerView, so rows change only after
 * the caller issues an adapter notify call. When a row is bound, its SNR is cut to an integer and
 * printed, its type code picks a constellation label, and its SNR band picks a bar colour and a
 * bar height that is a share of the height given to setRowHeight. setRowHeight should be called
 * before rows are bound, because otherwise every bar gets a height of zero.
 */
package com.normerex.tacticalnavigation.gps_test_data.satellites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;

import java.util.ArrayList;

public class SatelliteRva extends RecyclerView.Adapter<SatelliteRva.SatelliteHolder> {

    private ArrayList<SatelliteInfo> satellitesInfo;
    private GpsTestDataPrepareActivity context;
    /**
     * Available bar height in pixels. It stays 0 until setRowHeight is called, and every band's
     * height is a percentage of it.
     */
    private double totalHeight;

    public SatelliteRva(GpsTestDataPrepareActivity context) {
        satellitesInfo = new ArrayList<>();
        this.context = context;
    }

    public void clear() {
        this.satellitesInfo.clear();
    }

    public void addAll(ArrayList<SatelliteInfo> satellitesInfo) {
        this.satellitesInfo.addAll(satellitesInfo);
    }

    /**
     * Returns the adapter's own list rather than a copy, so edits made by the caller change what
     * the adapter shows.
     */
    public ArrayList<SatelliteInfo> getSatelLites() {return satellitesInfo;};

    @Override
    public int getItemCount() {
        return satellitesInfo.size();
    }

    @NonNull
    @Override
    public SatelliteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gps_test_data_satel_lite_cell, parent, false);

        return new SatelliteHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SatelliteHolder holder, int position) {
        // Any exception raised while binding is sent to Crashlytics. The recycled holder then
        // keeps whatever it last displayed.
        try {
            SatelliteInfo info = satellitesInfo.get(position);
            // The truncated SNR is used both for the label and for choosing a band, so 29.9 counts
            // as 29.
            int snr = (int) info.snr;
            holder.snr.setText(String.valueOf(snr));
            holder.number.setText(String.valueOf(info.number));
            // Type codes 0 to 7 each have a label. Any other code leaves the name text from the
            // holder's previous binding.
            if (info.type == 0) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_unk));

            } else if (info.type == 1) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_gps));

            } else if (info.type == 2) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_sba));

            } else if (info.type == 3) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_glo));

            } else if (info.type == 4) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_qzs));

            } else if (info.type == 5) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_bei));

            } else if (info.type == 6) {
                holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_gal));
            } else if(info.type == 7)holder.name.setText(context.getResources().getString(R.string.gps_test_data_sat_irn));

            int progress = 0;

            // Each SNR band maps linearly onto its own segment of the total bar height
            if (snr < 10) {
                double max = totalHeight * 10 / 100;
                double min = 0;

                // Inside each band the height rises linearly from the band's lower edge to its
                // upper edge. For example, with totalHeight 1000 and snr 5: max is 100, min is 0,
                // and progress = 100 - 10 * 5 = 50.
                progress = (int) (max - (max - min) / 10 * (10 - snr));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.gps_test_data_snr_red));

            } else if (snr < 20) {
                double max =  totalHeight * 20 / 100;
                double min =  totalHeight * 10 / 100;

                progress = (int) (max - (max - min) / 10 * (20 - snr));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.gps_test_data_snr_orange));

            } else if (snr < 30) {
                double max =totalHeight * 33 / 100;
                double min =  totalHeight * 20 / 100;

                // Worked example: with totalHeight 1000 and snr 25, max is 330 and min is 200.
                // That gives progress = 330 - 13 * (30 - 25) = 265.
                progress = (int) (max - (max - min) / 10 * (30 - snr));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.gps_test_data_snr_yellow));

            } else if (snr < 50) {
                double max = totalHeight * 48 / 100;
                double min =  totalHeight * 33 / 100;

                // This band covers 20 SNR units. An snr of 40 with totalHeight 1000 gives 480 -
                // 7.5 * 10 = 405.
                progress = (int) (max - (max - min) / 20 * (50 - snr));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.gps_test_data_snr_light_green));

            } else {
                double max =  totalHeight * 66 / 100;
                double min =  totalHeight * 48 / 100;

                // This band spreads SNR 50 to 100 over 48% to 66% of the height. An snr of 75 with
                // totalHeight 1000 gives 660 - 3.6 * 25 = 570, and an snr above 100 goes past 66%.
                progress = (int) (max - (max - min) / 50 * (100 - snr));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.gps_test_data_snr_green));

            }

            // The cast expects the bar's parent to be a LinearLayout. Any other parent throws
            // ClassCastException, which the catch above records.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.row.getLayoutParams();

            params.height = progress;

            holder.row.setLayoutParams(params);
            // Fixed satellites get the in-use box with black number text, and the others get the
            // in-view box with white text.
            if (info.isFixed) {
                holder.numberView.setBackgroundResource(R.drawable.gps_test_data_box_layout_graph_in_use);
                holder.number.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                holder.numberView.setBackgroundResource(R.drawable.gps_test_data_box_layout_graph_in_view);
                holder.number.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }

    }

    /**
     * Looks up the cell's views once when the holder is created, so binding reuses them instead of
     * searching the layout again.
     */
    class SatelliteHolder extends RecyclerView.ViewHolder {

        private TextView number, snr, name;
        private View row, numberView;

        public SatelliteHolder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.satelLiteCellNumber);
            snr = itemView.findViewById(R.id.satelLiteCellSNR);
            row = itemView.findViewById(R.id.satelLiteCellRow);
            numberView = itemView.findViewById(R.id.satelLiteCellNumberView);
            name = itemView.findViewById(R.id.satelLiteCellName);

        }
    }

    /**
     * Stores the height only. Rows that are already bound keep their old bar heights until they
     * are bound again.
     */
    public void setRowHeight(int rowHeight) {
        this.totalHeight = rowHeight;

    }
}
