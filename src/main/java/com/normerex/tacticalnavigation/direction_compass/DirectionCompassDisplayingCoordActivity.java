/*
 * Lists a fixed set of coordinate formats, each with a sample coordinate. Tapping a row stores
 * that row's index as cordType in the shared DirectionCompassAppManager, saves it, and redraws the
 * list so that only the chosen row's dot is selected. On resume, the manager is asked to update
 * the screen timeout for this activity.
 */
package com.normerex.tacticalnavigation.direction_compass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;

public class DirectionCompassDisplayingCoordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.direction_compass_activity_displaying_coord);

        RecyclerView recView = (RecyclerView) findViewById(R.id.recView);
        // The list never changes size, so the RecyclerView can skip remeasuring itself when items
        // are rebound.
        recView.setHasFixedSize(true);
        recView.setLayoutManager(new LinearLayoutManager(this));

        CorrdAdapter adapter = new CorrdAdapter();
        recView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DirectionCompassAppManager.getInstance().updateScreenTimeOut(this);
    }

    public void btnBack_Click(View view) {
        finish();
    }

    private class CorrdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The row position is the value stored as cordType. Both arrays must therefore stay the
         * same length and in the same order, and reordering them changes what saved values mean.
         */
        String[] arrTitles = {"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM",
                "MGRS, USNG"};
        String[] arrCoord = {"38.959390°  -95.265483°", "38.959390N  95.265483W", "3857.5634N  09515.92890W",
                "38°57'33.804\"N  95°15'55.739\"W", "385733.804N  0951555.739W", "15S 303704E  4314710N",
                "15S UD 03704 14710"};

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.direction_compass_item_select_cord, parent, false);

            return new RegularViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hol, int pos) {
            RegularViewHolder holder = (RegularViewHolder) hol;
            holder.txtTitle.setText(arrTitles[pos]);
            holder.txtCoord.setText(arrCoord[pos]);
            // Only the row whose position equals the stored cordType shows a selected dot. For
            // example, a cordType of 5 marks the "UTM" row.
            holder.imgDot.setSelected(DirectionCompassAppManager.getInstance().cordType == pos);
            // The tag is reset on every bind, so a recycled row view passes its current position
            // to the click handler.
            holder.itemView.setTag(pos);
            holder.itemView.setOnClickListener(view -> {
                DirectionCompassAppManager.getInstance().cordType = (int) view.getTag();
                DirectionCompassAppManager.getInstance().save();
                // Rebinding every row clears the dot on the previously chosen row.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return arrTitles.length;
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView imgDot;
            TextView txtTitle;
            TextView txtCoord;

            RegularViewHolder(View itemView) {
                super(itemView);
                imgDot = (ImageView) itemView.findViewById(R.id.imgDot);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtCoord = (TextView) itemView.findViewById(R.id.txtCoord);
            }
        }

    }
}
