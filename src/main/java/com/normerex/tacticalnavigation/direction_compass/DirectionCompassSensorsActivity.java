/*
 * Lists every sensor the device reports, with its name, vendor and last reported accuracy.
 * onCreate builds one row map for each sensor and registers this activity as the listener for each
 * one. onDestroy unregisters them. Sensor readings are ignored; only accuracy callbacks change the
 * list. arrSensors and arrayList are kept in parallel, so index i in one belongs to index i in the
 * other.
 */
package com.normerex.tacticalnavigation.direction_compass;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirectionCompassSensorsActivity extends AppCompatActivity implements SensorEventListener{
    List<Sensor> arrSensors;
    private SensorManager sm;
    private SensorAdapter adapter;
    /**
     * Each map holds the keys "name", "vendor" and "accuracy". Accuracy is stored as a string and
     * parsed back to an int when the row is bound.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.direction_compass_activity_sensors);

        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Without a SensorManager, arrSensors stays null and the list shows no rows.
        if (sm != null) {
            arrSensors = sm.getSensorList(Sensor.TYPE_ALL);
            if(arrSensors.size() > 0)
            {
                for (Sensor sensor : arrSensors) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("name", sensor.getName());
                    item.put("vendor", sensor.getVendor());
                    // "-1" matches none of the accuracy constants, so a row shows empty text in
                    // red until its first callback arrives.
                    item.put("accuracy", "-1");
                    arrayList.add(item);
                    // Each sensor is registered at the fastest rate. onSensorChanged does nothing,
                    // so only onAccuracyChanged results are used.
                    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recView);
        // The list's size is fixed once it is built here, because rows are never added or removed
        // later.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SensorAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the shared screen time-out setting to this activity each time it comes to the
        // front.
        DirectionCompassAppManager.getInstance().updateScreenTimeOut(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (sm != null) {
            // One call removes this listener from every sensor it was registered for.
            sm.unregisterListener(this);
        }
    }

    /**
     * Rows are matched by their position in the sensor list, so sensors that share a name each
     * update their own row. The whole list is then redrawn.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        for (int i = 0; i < arrSensors.size(); i++) {
            if (arrSensors.get(i) == sensor) {
                arrayList.get(i).put("accuracy", String.valueOf(accuracy));
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void btnBack_Click(View view) {
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    /**
     * High and medium accuracy each get their own colour. Every other value, including low,
     * unreliable and the initial -1, is shown in red.
     */
    private String accuracyColor(int accuracy){
        if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        {
            return "#77fe53";
        }
        else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        {
            return "#FAAC43";
        }
        return "#FF0000";
    }

    /**
     * Low accuracy is labelled "WEAK". Any value outside the four constants, such as the initial
     * -1, gives an empty label.
     */
    private String getAccuracyText(int accuracy){
        if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        {
            return "HIGH";
        }
        else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        {
            return "MEDIUM";
        }
        else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        {
            return "WEAK";
        }
        else if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE){
            return "UNRELIABLE";
        }
        return "";
    }

    private class SensorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.direction_compass_item_sensors, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            RegularViewHolder holder = (RegularViewHolder) rawHolder;

            HashMap<String, String> item = arrayList.get(position);

            holder.txtName.setText(item.get("name"));
            holder.txtVendor.setText(item.get("vendor"));
            // parseInt relies on every map having its "accuracy" entry set, which onCreate and
            // onAccuracyChanged always do.
            int level = Integer.parseInt(item.get("accuracy"));
            holder.txtAccuracy.setText(getAccuracyText(level));
            holder.txtAccuracy.setTextColor(Color.parseColor(accuracyColor(level)));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView txtAccuracy;
            TextView txtName;
            TextView txtVendor;

            RegularViewHolder(View view) {
                super(view);

                txtAccuracy = (TextView) view.findViewById(R.id.txtAccuracy);
                txtName = (TextView) view.findViewById(R.id.txtName);
                txtVendor = (TextView) view.findViewById(R.id.txtVendor);
            }
        }
    }
}
