/*
 * Shows the current position in seven coordinate formats as a list and keeps which format the app
 * uses. Until a location arrives, onResume fills the list with fixed sample strings. After that, a
 * LocationProvider started in onResume and stopped in onPause and onStop passes each location to a
 * listener. The listener formats latitude and longitude and hands the row values to
 * showCoordinates, which rebuilds the adapter's data. coordinateSelected stores a row index as the
 * format and notifies the host activity. The host must be a NavigationCameraPrepareActivity, and
 * onCreateView must run before onResume so that the adapter exists.
 */
package com.normerex.tacticalnavigation.navigation_camera.coordinates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.LocationProvider;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.common.CoordinateConverter;
import com.normerex.tacticalnavigation.navigation_camera.model.CoordinateInfo;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

import java.util.ArrayList;

public class CoordinatesFrg extends Fragment implements View.OnClickListener {
    private NavigationCameraPrepareActivity context;

    private View rootView;
    private RelativeLayout actionBarLyt;
    private LinearLayout backLyt;
    private RecyclerView recyclerView;
    private CoordinatesRva coordinatesRva;
    /**
     * Row labels. A label's index is also the format index that coordinateSelected stores and the
     * adapter compares, so reordering them changes what each stored format value means.
     */
    private String[] names = new String[]{"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};
    /**
     * Placeholder values shown until the first location arrives, one per entry in names and in the
     * same order.
     */
    private String[] defaultValues = new String[]{"38.959390°  -95.265483°",
            "38.959390N  95.265483W",
            "3857.5634N  09515.92890W",
            "38°57'33.804\"N  95°15'55.739\"W",
            "385733.804N  0951555.739W",
            "15S 303704E  4314710N",
            "15S UD 03704 14710"};

    private LocationProvider locationProvider;

    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Receives messages the host activity publishes through its shared TaskInfo LiveData. Any
     * exception, such as a null taskInfo reaching the switch, is recorded instead of thrown.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    public CoordinatesFrg() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // A host of any other type throws ClassCastException here. It is recorded and context
            // stays null, so later calls through context fail inside their own catch blocks.
            this.context = (NavigationCameraPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The null check makes observer registration and the placeholder fill happen only on
            // the first resume. The observer is bound to the activity's lifecycle, not the
            // fragment's.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                showCoordinates(defaultValues);
            }

            // The provider and its listener are built once and reused. Only start runs on every
            // resume, paired with stop in onPause and onStop.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }
            locationProvider.start();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            locationProvider.stop();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            locationProvider.stop();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a later onCreateView returns the same hierarchy and
        // adapter instead of rebuilding them.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.navigation_camera_fragment_coordinates, container, false);

                actionBarLyt = rootView.findViewById(R.id.coordinateActionBarLyt);

                backLyt = rootView.findViewById(R.id.coordinatesBackLyt);
                backLyt.setOnClickListener(this);

                coordinatesRva = new CoordinatesRva(context);
                recyclerView = rootView.findViewById(R.id.coordinatesRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(coordinatesRva);

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private void showCoordinates(String[] values) {
        try {
            // The new rows are built before the adapter is cleared. If values has fewer entries
            // than names, the index error is recorded and the previous rows stay on screen.
            ArrayList<CoordinateInfo> coordinatesInfo = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                CoordinateInfo coordinateInfo = new CoordinateInfo();
                coordinateInfo.name = names[i];
                coordinateInfo.value = values[i];
                coordinatesInfo.add(coordinateInfo);
            }

            coordinatesRva.clear();
            coordinatesRva.addAll(coordinatesInfo);
            coordinatesRva.notifyDataSetChanged();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return location -> {
            if (location == null) return;
            try {
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Cuts each value to six decimals with floor, which rounds toward negative
                // infinity. For example, 38.9593908 becomes 38.959390, while -95.2654837 becomes
                // -95.265484 because -95265483.7 floors to -95265484.
                lat = Math.floor(lat * 1000000) / 1000000;
                lon = Math.floor(lon * 1000000) / 1000000;

                // Entries follow the order of names. The per-axis formatters take a flag that is
                // true for latitude and false for longitude, while UTM and MGRS take both values
                // in one call.
                String[] values = new String[]{
                        CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lon),
                        CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lon, false),
                        CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lon, false),
                        CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lon, false),
                        CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lon, false),
                        CoordinateConverter.utmFromLatLon(lat, lon),
                        CoordinateConverter.mgrsFromLatLon(lat, lon),
                };

                showCoordinates(values);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        };
    }

    public void coordinateSelected(int position) {
        try {
            // The row position is saved as the format. notifyDataSetChanged rebinds every row so
            // the highlight moves, and then the activity is told the type changed, with no
            // payload.
            context.configSettings.setCoordinateFormat(position);
            coordinatesRva.notifyDataSetChanged();
            context.scheduleTask(Enums.LiveDataMsg.CoordinateTypeChanged, null);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View v) {
        final View view = v;
        try {
            // The view is disabled at once and re-enabled 200 ms later by the finally block, so
            // taps within that window are ignored even if the back press throws.
            view.setEnabled(false);
            if (view.getId() == R.id.coordinatesBackLyt) {
                context.onBackPressed();
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

}
