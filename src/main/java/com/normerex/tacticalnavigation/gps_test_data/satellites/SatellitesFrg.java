package com.normerex.tacticalnavigation.gps_test_data.satellites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;
import com.normerex.tacticalnavigation.waypoint.Compass;

import java.util.ArrayList;
import java.util.Iterator;

public class SatellitesFrg extends Fragment implements View.OnClickListener, GpsStatus.Listener, GpsStatus.NmeaListener {

    private GpsTestDataPrepareActivity context;
    private View rootView;
    private LinearLayout topLyt;
    private LayoutInflater layoutInflater;
    private RecyclerView recyclerView;
    private RelativeLayout compassLyt;
    private ImageView compassWOutArrow, compassWithArrow;
    private RelativeLayout insertSatelsLyt;
    private TextView direction, inViewTxt, inUseTxt, firstFixTime, declination,
            gnsStatusText;
    private View gnsStatusView;
    private ImageView mapBtn, compassBtn, satelLitesBtn, settingsBtn;
    private String declinationStr = "-";
    private Compass compass;
    private LocationManager locationManager;
    private SatelliteRva satelliteRva;
    private int compassSize;
    private float currentAzimuth;
    private LiveData<TaskInfo> taskInfoChanged;
    private OnNmeaMessageListener nmeaListener;
    private GnssStatus.Callback gnssCallback;
    private float horizontalAccuracy = 0, verticalAccuracy = 0;
    private int triangleTopMrg = 0;
    private String hdop = "-";
    private String vdop = "-";
    private String pdop = "-";
    private boolean isGpsDisabledShowed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (GpsTestDataPrepareActivity) context;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setHeight();
            }
            if (compassBtn.getTag().equals(context.getResources().getString(R.string.gps_test_data_switched_on)))
                compass.start();
            initLocationListener();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            compass.stop();
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                locationManager.removeNmeaListener(nmeaListener);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            compass.stop();
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                locationManager.removeNmeaListener(nmeaListener);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            try {

                // Inflate the layout for this fragment
                rootView = inflater.inflate(R.layout.gps_test_data_fragment_satel_lites, container, false);

                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                compassLyt = rootView.findViewById(R.id.satelLitesCompassLyt);
                compassWOutArrow = rootView.findViewById(R.id.satelLitesCompassWithoutArrow);
                compassWithArrow = rootView.findViewById(R.id.satelLitesCompassWithArrow);
                direction = rootView.findViewById(R.id.satelLitesDirection);
                inViewTxt = rootView.findViewById(R.id.satelLitesInView);
                inUseTxt = rootView.findViewById(R.id.satelLitesInUse);
                firstFixTime = rootView.findViewById(R.id.satelLitesFirstFixTime);
                declination = rootView.findViewById(R.id.satelLitesDeclination);
                gnsStatusView = rootView.findViewById(R.id.satelLitesGnsStatusView);
                gnsStatusText = rootView.findViewById(R.id.satelLitesGnsStatusText);
                topLyt = rootView.findViewById(R.id.satelLitesTopLyt);
                insertSatelsLyt = rootView.findViewById(R.id.satelLitesInsertSatelsLyt);
                mapBtn = rootView.findViewById(R.id.satelLitesMapBtn);
                compassBtn = rootView.findViewById(R.id.satelLitesCompassBtn);
                satelLitesBtn = rootView.findViewById(R.id.satelLitesBtn);
                settingsBtn = rootView.findViewById(R.id.satelLitesSettingsBtn);
                mapBtn.setOnClickListener(this);
                compassBtn.setOnClickListener(this);
                satelLitesBtn.setOnClickListener(this);
                settingsBtn.setOnClickListener(this);
                satelliteRva = new SatelliteRva(context);

                recyclerView = rootView.findViewById(R.id.satelLitesRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.hasFixedSize();
                recyclerView.setAdapter(satelliteRva);

                compass = new Compass(context);
                Compass.CompassListener cl = getCompassListener();
                compass.setListener(cl);

                updateSatelsVisibility();
                updateScreenTimeOut();
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {

                            ArrayList<SatelliteInfo> pvtGsvSatellites = new ArrayList<>();
                            int inView = 0;
                            int inUse = 0;

                            for (int i = 0; i < status.getSatelliteCount(); i++) {

                                SatelliteInfo satelliteInfo = new SatelliteInfo();
                                satelliteInfo.type = status.getConstellationType(i);
                                boolean typeEnabled;

                                if (satelliteInfo.type == 1)  //GPS
                                    typeEnabled = context.gpsEnabled;
                                else if (satelliteInfo.type == 2)  //SBAS
                                    typeEnabled = context.sbasEnabled;
                                else if (satelliteInfo.type == 3)  //Glonas
                                    typeEnabled = context.glonasEnabled;
                                else if (satelliteInfo.type == 4) //QZSS
                                    typeEnabled = context.qzssEnabled;
                                else if (satelliteInfo.type == 5) //BEIDOU
                                    typeEnabled = context.beidouEnabled;
                                else if (satelliteInfo.type == 6) //Galileo
                                    typeEnabled = context.galileoEnabled;
                                else if (satelliteInfo.type == 7) //IRNSS
                                    typeEnabled = context.irnssEnabled;
                                else //unk
                                    typeEnabled = context.unknownEnabled;

                                if (typeEnabled) {

                                    satelliteInfo.snr = status.getCn0DbHz(i);
                                    satelliteInfo.isFixed = status.usedInFix(i);
                                    satelliteInfo.number = status.getSvid(i);
                                    satelliteInfo.azimuth = status.getAzimuthDegrees(i);
                                    satelliteInfo.elevationDegrees = status.getElevationDegrees(i);

                                    if (!(satelliteInfo.snr <= 0)) {
                                        inView++;

                                        if (status.usedInFix(i))
                                            inUse++;

                                        pvtGsvSatellites.add(satelliteInfo);
                                    }
                                }
                            }
                            inViewTxt.setText(String.valueOf(inView));
                            inUseTxt.setText(String.valueOf(inUse));
                            satelliteRva.clear();
                            satelliteRva.addAll(pvtGsvSatellites);
                            satelliteRva.notifyDataSetChanged();
                            addViews(pvtGsvSatellites);

                            if (context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()) {
                                context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogSatelInfo, pvtGsvSatellites);
                            }
                        }

                        @Override
                        public void onFirstFix(int ttffMillis) {
                            super.onFirstFix(ttffMillis);
                            String firstFixStr = context.methods.getFirstFixTime();
                            firstFixTime.setText(firstFixStr);
                        }
                    };
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    nmeaListener = new OnNmeaMessageListener() {
                        @Override
                        public void onNmeaMessage(String nmea, long timestamp) {
                            nmeaReader(nmea);
                        }
                    };
                }

                if (context.configSettings.getCalibration())
                    context.commonUtility.showCalibrationDlg();

            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
        return rootView;
    }

    private void initLocationListener() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !isGpsDisabledShowed) {
                    isGpsDisabledShowed = true;
                    context.commonUtility.showGPSEnableDialog();
                } else {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    long gpsCurrentOffset = location != null ? location.getTime() : 0;
                    long networkCurrentOffset = location2 != null ? location2.getTime() : 0;
                    if (gpsCurrentOffset - networkCurrentOffset > 0)
                        locationListener.onLocationChanged(location);
                    else
                        locationListener.onLocationChanged(location2);

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locationManager.registerGnssStatusCallback(gnssCallback);
                        locationManager.addNmeaListener(nmeaListener);
                    } else {
                        locationManager.addGpsStatusListener(this);
                        locationManager.addNmeaListener((OnNmeaMessageListener) this);
                    }
                }
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
        }

        public void onLocationChanged(final Location location) {
            try {
                if (location == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                long gpsCurrentOffset = location != null ? location.getTime() : 0;
                                long networkCurrentOffset = location2 != null ? location2.getTime() : 0;
                                if (gpsCurrentOffset - networkCurrentOffset > 0)
                                    locationListener.onLocationChanged(location);
                                else
                                    locationListener.onLocationChanged(location2);
                            }
                        }
                    }, 1000);
                    return;
                }
                double geomagneticField = (double) new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), location.getTime()).getDeclination();

                String declinationTemp = String.valueOf(geomagneticField);
                if (declinationTemp.contains(".")) {
                    int spot = declinationTemp.indexOf(".");
                    declinationTemp = declinationTemp.substring(0, spot + 3);
                }

                horizontalAccuracy = location.getAccuracy();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    verticalAccuracy = location.getVerticalAccuracyMeters();
                }
                declinationStr = declinationTemp;
                declination.setText(declinationStr);
                if (context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()) {
                    Object[] obj = new Object[]{horizontalAccuracy, verticalAccuracy, declinationStr};
                    context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDeclinAccurInfo, obj);
                }
            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
    };

    private void setHeight() {
        try {
            topLyt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (topLyt.getViewTreeObserver().isAlive()) {
                        topLyt.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    int height = topLyt.getHeight();
                    compassSize = height * 85 / 100;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) compassLyt.getLayoutParams();
                    params.height = compassSize;
                    params.width = compassSize;
                    compassLyt.setLayoutParams(params);
                    triangleTopMrg = height * 90 / 100;
                    return true;
                }
            });
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (recyclerView.getViewTreeObserver().isAlive()) {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    int height = recyclerView.getHeight();
                    satelliteRva.setRowHeight(height);
                    return true;
                }
            });
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void addViews(ArrayList<SatelliteInfo> pvtGsvSatellites) {
        try {
            insertSatelsLyt.removeAllViews();

            if (pvtGsvSatellites.size() == 0)
                return;

            SatelliteInfo sat;
            float angle, distance = 0.0f;
            double angleTemp;
            for (int i = 0; i < pvtGsvSatellites.size(); i++) {
                sat = pvtGsvSatellites.get(i);
                angle = sat.azimuth;
                distance = (90 - sat.elevationDegrees) / 90;
                distance *= compassSize * 88 / 100;

                LinearLayout compassView = (LinearLayout) layoutInflater.inflate(R.layout.gps_test_data_satel_lite_compass_view, null);
                TextView number = compassView.findViewById(R.id.satelLiteCompassViewNumber);
                TextView name = compassView.findViewById(R.id.satelLiteCompassViewName);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                compassView.setLayoutParams(layoutParams);

                //0 - 90 degree
                if (0 <= angle && angle < 90) {
                    angleTemp = angle * Math.PI / 180;
                    compassView.setPadding((int) (Math.sin(angleTemp) * distance), 0, 0, (int) (Math.cos(angleTemp) * distance));
                }
                //90 - 180 degree
                else if (90 <= angle && angle < 180) {
                    angle = 180 - angle;
                    angleTemp = angle * Math.PI / 180;
                    compassView.setPadding((int) (Math.sin(angleTemp) * distance),
                            (int) (Math.cos(angleTemp) * distance), 0, 0);
                }
                //180 - 270 degree
                else if (180 <= angle && angle < 270) {
                    angle = 270 - angle;
                    angleTemp = angle * Math.PI / 180;
                    compassView.setPadding(0, (int) (Math.sin(angleTemp) * distance),
                            (int) (Math.cos(angleTemp) * distance), 0);
                }
                //270 - 360 degree
                else {
                    angle = 360 - angle;
                    angleTemp = angle * Math.PI / 180;
                    compassView.setPadding(0, 0,
                            (int) (Math.sin(angleTemp) * distance), (int) (Math.cos(angleTemp) * distance));
                }

                //background and text color of the number by signal strength
                if (sat.snr < 10) {
                    if (sat.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_red_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_red_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (sat.snr < 20) {
                    if (sat.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_orange_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_orange_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (sat.snr < 30) {
                    if (sat.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_yellow_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_yellow_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (sat.snr < 50) {
                    if (sat.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_light_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_light_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else {
                    if (sat.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                }

                if (sat.type == 0) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_unk));
                } else if (sat.type == 1) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_gps));
                } else if (sat.type == 2) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_sba));
                } else if (sat.type == 3) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_glo));
                } else if (sat.type == 4) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_qzs));
                } else if (sat.type == 5) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_bei));
                } else if (sat.type == 6) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_gal));
                } else if (sat.type == 7) {
                    name.setText(context.getResources().getString(R.string.gps_test_data_sat_irn));
                }

                number.setText(String.valueOf(sat.number));
                insertSatelsLyt.addView(compassView, i);
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo info) {
            try {
                switch (info.liveDataMsg) {
                    case GPSDisabled:
                    case PermissionGranted:
                        initLocationListener();
                        break;

                    case Save:
                        settingsBtn.setTag(context.getResources().getString(R.string.gps_test_data_switched_off));
                        updateSatelsVisibility();
                        updateScreenTimeOut();
                        break;
                }
            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
    };

    private void updateSatelsVisibility() {
        try {
            context.gpsEnabled = context.configSettings.getGPS();
            context.glonasEnabled = context.configSettings.getGLONAS();
            context.galileoEnabled = context.configSettings.getGALILEO();
            context.beidouEnabled = context.configSettings.getBEIDOU();
            context.qzssEnabled = context.configSettings.getQZSS();
            context.sbasEnabled = context.configSettings.getSBAS();
            context.irnssEnabled = context.configSettings.getIRNSS();
            context.unknownEnabled = context.configSettings.getUNKNOWN();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void updateScreenTimeOut() {
        try {
            if (context.configSettings.getKEEPSCREENON()) {
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void adjustArrow(float azimuth) {
        try {
            if (compassBtn.getTag().equals(context.getResources().getString(R.string.gps_test_data_switched_on))) {
                Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                an.setDuration(200);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                compassLyt.startAnimation(an);
                int childCounts = insertSatelsLyt.getChildCount();
                View view;
                LinearLayout l;
                for (int index = 0; index < childCounts; index++) {
                    view = insertSatelsLyt.getChildAt(index);
                    l = view.findViewById(R.id.satelLiteCompassViewInfo);

                    Animation a2 = new RotateAnimation(currentAzimuth, azimuth,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);

                    a2.setDuration(200);
                    a2.setRepeatCount(0);
                    a2.setFillAfter(true);
                    l.startAnimation(a2);
                }
                currentAzimuth = azimuth;
            } else {
                Animation an = new RotateAnimation(currentAzimuth, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                an.setDuration(200);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                compassLyt.startAnimation(an);
                int childCounts = insertSatelsLyt.getChildCount();
                View view;
                LinearLayout l;
                for (int index = 0; index < childCounts; index++) {
                    view = insertSatelsLyt.getChildAt(index);
                    l = view.findViewById(R.id.satelLiteCompassViewInfo);

                    Animation a2 = new RotateAnimation(currentAzimuth, 0,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);

                    a2.setDuration(200);
                    a2.setRepeatCount(0);
                    a2.setFillAfter(true);
                    l.startAnimation(a2);
                }
                currentAzimuth = 0;
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void adjustSotwLabel(float azimuth) {
        try {
            String aziTemp = String.valueOf(azimuth);
            if (aziTemp.contains(".")) {
                int spot = aziTemp.indexOf(".");
                aziTemp = aziTemp.substring(0, spot);
            }
            if (compassBtn.getTag().equals(context.getResources().getString(R.string.gps_test_data_switched_on))) {
                direction.setText(aziTemp + "°");
            } else {
                direction.setText("0°");
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                adjustArrow(azimuth);
                adjustSotwLabel(azimuth);
            }
        };
    }

    @Override
    public void onClick(final View view) {
        try {
            view.setEnabled(false);
            String tag = (String) view.getTag();
            switch (view.getId()) {
                case R.id.satelLitesMapBtn:
                    context.showFragment(view);
                    break;

                case R.id.satelLitesCompassBtn:
                    if (tag.equals(context.getResources().getString(R.string.gps_test_data_switched_off))) {
                        compassBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_compass_on_icon));
                        view.setTag(context.getResources().getString(R.string.gps_test_data_switched_on));
                        compassWithArrow.setVisibility(View.VISIBLE);
                        compassWOutArrow.setVisibility(View.GONE);
                        compass.start();
                    } else {
                        compassBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_compass_off_icon));
                        view.setTag(context.getResources().getString(R.string.gps_test_data_switched_off));
                        compassWithArrow.setVisibility(View.GONE);
                        compassWOutArrow.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.satelLitesBtn:
                    context.commonUtility.showSatellitesDialog(declinationStr, horizontalAccuracy, verticalAccuracy, hdop, vdop, pdop, triangleTopMrg);
                    break;

                case R.id.satelLitesSettingsBtn:
                    context.commonUtility.showSettingsDialog(triangleTopMrg);
                    break;
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /*
      Satellite status updates on devices before API 24.
   */
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        String firstFixStr = context.methods.getFirstFixTime();
                        firstFixTime.setText(firstFixStr);
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        @SuppressLint("MissingPermission") GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        if (gpsStatus == null) return;
                        Iterator<GpsSatellite> satellites = gpsStatus.getSatellites().iterator();
                        ArrayList<SatelliteInfo> pvtGsvSatellites = new ArrayList<>();
                        int inUse = 0, inView = 0;
                        GpsSatellite sat;
                        SatelliteInfo satelliteInfo;

                        while (satellites.hasNext()) {
                            satelliteInfo = new SatelliteInfo();
                            sat = satellites.next();
                            satelliteInfo.isFixed = sat.usedInFix();
                            satelliteInfo.snr = sat.getSnr();
                            satelliteInfo.number = sat.getPrn();
                            satelliteInfo.azimuth = sat.getAzimuth();
                            satelliteInfo.elevationDegrees = sat.getElevation();

                            if (satelliteInfo.snr <= 0)
                                continue;

                            if (context.gpsSatelPrn.contains(satelliteInfo.number))
                                satelliteInfo.type = 1;
                            else if (context.glonasSatelPrn.contains(satelliteInfo.number))
                                satelliteInfo.type = 3;
                            else if (context.qzsSatelPrn.contains(satelliteInfo.number))
                                satelliteInfo.type = 4;
                            else if (context.sbasSatelPrn.contains(satelliteInfo.number))
                                satelliteInfo.type = 2;
                            else
                                satelliteInfo.type = 0;

                            boolean typeDisabled;

                            if (satelliteInfo.type == 1)  //GPS
                                typeDisabled = !context.gpsEnabled;
                            else if (satelliteInfo.type == 2)  //SBAS
                                typeDisabled = !context.sbasEnabled;
                            else if (satelliteInfo.type == 3)  //Glonas
                                typeDisabled = !context.glonasEnabled;
                            else if (satelliteInfo.type == 4) //QZSS
                                typeDisabled = !context.qzssEnabled;
                            else if (satelliteInfo.type == 5) //BEIDOU
                                typeDisabled = !context.beidouEnabled;
                            else if (satelliteInfo.type == 6) //Galileo
                                typeDisabled = !context.galileoEnabled;
                            else if (satelliteInfo.type == 7) //IRNSS
                                typeDisabled = !context.irnssEnabled;
                            else //unk
                                typeDisabled = !context.unknownEnabled;

                            if (typeDisabled)
                                continue;

                            if (sat.usedInFix()) {
                                inUse++;
                            }
                            inView++;
                            pvtGsvSatellites.add(satelliteInfo);

                        }
                        inViewTxt.setText(String.valueOf(inView));
                        inUseTxt.setText(String.valueOf(inUse));
                        satelliteRva.clear();
                        satelliteRva.addAll(pvtGsvSatellites);
                        satelliteRva.notifyDataSetChanged();

                        addViews(pvtGsvSatellites);
                        if (context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()) {
                            context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogSatelInfo, pvtGsvSatellites);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        try {
            nmeaReader(nmea);
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void nmeaReader(String nmeaSentence) {
        try {
            String[] nmeaData = nmeaSentence.split(",");
            if (nmeaData[0].equalsIgnoreCase("$GPGSA")) {
                String fixStatus = nmeaData[2];
                if (fixStatus.equals("2") || fixStatus.equals("3")) {
                    if (fixStatus.equals("2")) {
                        //2D Fix - orange color
                        gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_box_layout_gns_status_orange));
                        gnsStatusText.setText("2D FIX");
                        gnsStatusText.setTextColor(context.getResources().getColor(R.color.gps_test_data_snr_orange));
                    } else {
                        //3D Fix - green color
                        gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_box_layout_gns_status_green));
                        gnsStatusText.setText("3D FIX");
                        gnsStatusText.setTextColor(context.getResources().getColor(R.color.gps_test_data_snr_green));
                    }
                    hdop = nmeaData[16];
                    vdop = nmeaData[17].split("\\*")[0];
                    pdop = nmeaData[15];
                    if (context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing() && !hdop.isEmpty() && !vdop.isEmpty() && !pdop.isEmpty()) {
                        Object[] obj = new Object[]{hdop, vdop, pdop};
                        context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDopInfo, obj);
                    }
                } else {
                    //No Fix - red color
                    gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_box_layout_gns_status_red));
                    gnsStatusText.setText("NO FIX");
                    gnsStatusText.setTextColor(context.getResources().getColor(R.color.gps_test_data_snr_red));
                    if (context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()) {
                        hdop = "-";
                        vdop = "-";
                        pdop = "-";
                        Object[] obj = new Object[]{hdop, vdop, pdop};
                        context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDopInfo, obj);
                    }
                }
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
