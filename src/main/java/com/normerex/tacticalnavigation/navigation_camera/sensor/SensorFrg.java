/*
 * Shows a list of every sensor the device's SensorManager reports, with each sensor's name, vendor
 * and latest accuracy status. onCreateView builds one row per sensor, registers this fragment as a
 * listener for each one, and attaches a RecyclerView adapter that reads those rows.
 * onAccuracyChanged then rewrites a row's accuracy and refreshes the list, and the adapter turns
 * the stored number into a label and a color. The host activity is cast in onAttach and must be
 * there before the view is built. onDestroy removes every sensor registration.
 */
package com.normerex.tacticalnavigation.navigation_camera.sensor;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SensorFrg extends Fragment implements
        View.OnClickListener, SensorEventListener
{
    private View rootView;
    private RelativeLayout actionBarLyt;
    private LinearLayout backLyt;

    /**
     * One map per sensor with the keys "name", "vendor" and "accuracy", in the order getSensorList
     * returned them. Accuracy is kept as a string so the adapter can parse it back to an int.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    private SensorAdapter adapter;

    private NavigationCameraPrepareActivity context;

    private LiveData<TaskInfo> taskInfoChanged;

    List<Sensor> arrSensors;
    private SensorManager sensorManager;

    public SensorFrg() { }

    @Override
    public void onAttach(Context _context) {
        try {
            super.onAttach(_context);
            // If the host is not a NavigationCameraPrepareActivity, the cast fails and is only
            // recorded. context then stays null, so later calls that use it throw inside their own
            // try blocks.
            context = (NavigationCameraPrepareActivity)_context;
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // A single unregisterListener(this) call drops this listener from every sensor it was
            // registered for in onCreateView.
            if(sensorManager != null)
                sensorManager.unregisterListener(this);
        }catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
          super.onResume();
            // The null check subscribes only once, even though onResume runs again each time the
            // fragment returns to the foreground. The activity is the lifecycle owner, so the
            // observation follows the activity's lifecycle rather than the fragment's.
            if(taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>()
    {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch(taskInfo.liveDataMsg) {

                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is inflated only once and reused after that. Without this check, each
        // recreation would append a duplicate set of rows and register every sensor again.
        if(rootView == null) {
            try {
                rootView = inflater.inflate(
                        R.layout.navigation_camera_fragment_sensor,
                        container,
                        false);

                actionBarLyt = rootView.findViewById(R.id.sensorActionBarLyt);

                backLyt = rootView.findViewById(R.id.sensorBackLyt);
                backLyt.setOnClickListener(this);

                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                if(sensorManager != null) {
                    arrSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    if(arrSensors.size() > 0) {
                        for (Sensor sensor : arrSensors) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", sensor.getName());
                            map.put("vendor", sensor.getVendor());
                            map.put("accuracy", "-1");    // unknown until the first accuracy callback, shown in red
                            arrayList.add(map);
                            // Registering is what makes onAccuracyChanged get called for the
                            // sensor. Readings are requested at the fastest rate, even though they
                            // are ignored.
                            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                    }
                }

                RecyclerView recyclerView = rootView.findViewById(R.id.sensorRecyclerView);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                adapter = new SensorAdapter();
                recyclerView.setAdapter(adapter);

            }catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // stores the new accuracy status for the matching sensor row
        try {
            String name = "";
            // Rows are matched by sensor name and the loop stops at the first match. If two
            // sensors share a name, only the earlier row ever gets updated.
            for(HashMap<String, String> map : arrayList) {
                name = sensor.getName();
                if(name.equals(map.get("name"))) {
                    map.put("accuracy", String.valueOf(i));
                    break;
                }
            }
            // The whole list is redrawn because the changed row's position is not tracked.
            adapter.notifyDataSetChanged();
        }catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onClick(final View view) {
        try{
            // The view is disabled to block repeated taps. The finally block re-enables it 200 ms
            // later, even if the back navigation throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.sensorBackLyt: {
                    context.onBackPressed();
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            },200);
        }
    }

    // color: HIGH => light green, MEDIUM => orange, anything else => red
    private String accuracyColor(int status) {
        // LOW, UNRELIABLE and the initial -1 all fall through to red. For example, HIGH gives
        // "#77fe53", while -1 gives "#FF0000".
        switch (status){
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                return "#77fe53";
            }
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                return "#FAAC43";
            }
            default: {
                return "#FF0000";
            }
        }
    }

    private String getAccuracyText(int status) {
        switch (status){
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                return "HIGH";
            }
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                return "MEDIUM";
            }
            // LOW is labelled "WEAK". Any status not listed, including the initial -1, gives an
            // empty label, so a row that has not had a callback shows no text.
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW: {
                return "WEAK";
            }
            case SensorManager.SENSOR_STATUS_UNRELIABLE: {
                return "UNRELIABLE";
            }
            default: {
                return "";
            }
        }
    }

    private class SensorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.navigation_camera_sensors_cell, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder_, int position) {
            RegularViewHolder holder = (RegularViewHolder) holder_;

            HashMap<String, String> map = arrayList.get(position);

            holder.txtName.setText(map.get("name"));
            holder.txtVendor.setText(map.get("vendor"));

            // This parse succeeds for every row because the value is only ever written as "-1" or
            // as String.valueOf of an int.
            int accuracy = Integer.parseInt(map.get("accuracy"));
            holder.txtAccuracy.setText(getAccuracyText(accuracy));
            holder.txtAccuracy.setTextColor(Color.parseColor(accuracyColor(accuracy)));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder
        {
            TextView txtName;
            TextView txtVendor;
            TextView txtAccuracy;

            RegularViewHolder(View itemView) {
                super(itemView);
                txtAccuracy = itemView.findViewById(R.id.sensorCellAccuracy);
                txtName = itemView.findViewById(R.id.sensorCellName);
                txtVendor = itemView.findViewById(R.id.sensorCellVendor);
            }
        }
    }

}
