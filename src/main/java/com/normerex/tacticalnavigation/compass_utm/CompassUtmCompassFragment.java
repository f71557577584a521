/*
 * Drives a compass screen: it feeds views to a CompassMagnetic object, shows the current GPS fix
 * in a four-format coordinate pager and a three-page info/clock/weather pager, and shows magnetic
 * field strength, GPS accuracy and course. Location changes arrive as local broadcasts and trigger
 * update(), which pushes the shared CompassUtmAppManager location into both pagers, the text
 * fields and the compass. Magnetic sensor readings update the field-strength label and show or
 * hide a calibration dialog by accuracy. Weather results come back through a listener registered
 * with YahooWeatherHelper. Receivers, sensor listeners and the weather listener are added in
 * onViewCreated and removed in onDestroyView, while the compass runs only between onResume and
 * onPause.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.controllers.DateController;
import com.normerex.tacticalnavigation.compass_utm.controllers.InfoController;
import com.normerex.tacticalnavigation.compass_utm.controllers.WeatherController;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassMagnetic;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherCallBack;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherInfo;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.compass_utm.widgets.ArcView;
import com.normerex.tacticalnavigation.compass_utm.widgets.ViewPagerFixed;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Listens to sensors directly so it can read raw magnetic field values and accuracy changes, apart
 * from whatever CompassMagnetic reads on its own.
 */
public class CompassUtmCompassFragment extends Fragment implements SensorEventListener {
    /**
     * Milliseconds after the calibration dialog is closed during which low or unreliable accuracy
     * will not show it again.
     */
    private static final int CALIBRATION_CHECK_DELAY = 30000;
    private CompassMagnetic compass;
    private TextView txtCourse, txtAccuracy;

    private TextView magneticTxt;
    private TabPagerAdapter tabPagerAdapter;
    private LongLatPagerAdapter longLatPagerAdapter;

    private View sunView, moonView, btnFlash, metricBtn, magneticBtn;
    /**
     * Holds the legacy Camera opened for the torch on pre-Marshmallow devices; it is non-null only
     * while the torch is on through that path.
     */
    private Camera flashCamera;
    private SensorManager sensorManager;
    private View calibrationDialog, leftLongLatBtn, rightLongLatBtn;

    /**
     * Time in epoch milliseconds when the calibration dialog was last hidden. Zero means it has
     * never been closed, so the first low-accuracy report shows it at once.
     */
    private long calibrationDialogCloseTime = 0;
    private ViewPagerFixed longLatViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compass_utm_fragment_compass, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before listeners are attached, because the listeners capture these
        // fields. The magneticBtn layout callback set up in initListeners uses compass, which is
        // created below; this works only because that callback runs after layout, once
        // onViewCreated has returned.
        findViews(view);
        initListeners(view);

        compass = new CompassMagnetic(Objects.requireNonNull(getActivity()));
        compass.setSunView(sunView);
        compass.setMoonView(moonView);
        compass.setArrowImageView(imgCompass);

        TextView txtHeading = view.findViewById(R.id.txtHeading);
        TextView txtHeadingType = view.findViewById(R.id.txtHeadingType);
        compass.setAzimuthTextView(txtHeading, txtHeadingType);
        compass.setArcView(arcView);
        compass.setStartAngleViews(layStartHeading, txtStartHeading);

        // The coordinate pager starts on page 0, so there is nothing to its left.
        leftLongLatBtn.setEnabled(false);

        longLatPagerAdapter = new LongLatPagerAdapter();
        // Paging by swipe is turned off, so pages change only through the left and right buttons.
        longLatViewPager.disablePaging();
        longLatViewPager.setAdapter(longLatPagerAdapter);

        tabViewPager.disablePaging();
        tabPagerAdapter = new TabPagerAdapter(view.getContext());
        tabViewPager.setAdapter(tabPagerAdapter);

        // Both adapters must exist before the receiver is registered and before update() runs,
        // because update() writes into them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver,
                new IntentFilter(Application.LOCATION_UPDATED));
        // Fills the views at once from any location already stored, without waiting for the next
        // broadcast.
        update();

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null) {
                // Both sensors use SENSOR_DELAY_UI, and a sensor the device lacks is simply
                // skipped. Only magnetic field events are acted on in onSensorChanged.
                sensorManager.registerListener(this, pressureSensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
            Sensor magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticFieldSensor != null) {
                sensorManager.registerListener(this, magneticFieldSensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
        YahooWeatherHelper.getInstance().addWeatherListener(listener);
    }

    @SuppressWarnings("deprecation")
    private void toggleFlashLight(boolean realFlashOn) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String cameraId;
                try {
                    // Uses the first camera id the system lists. With no cameras listed, nothing
                    // happens and the button stays selected.
                    if (cameraManager.getCameraIdList().length > 0) {
                        cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, !realFlashOn);
                    }
                } catch (Exception e) {
                    btnFlash.setSelected(false);
                }
            }
        } else {
            try {
                // Opens the camera once and reuses it while the torch stays on, so repeated calls
                // do not open it again.
                if (flashCamera == null) flashCamera = Camera.open();
                Camera camera = flashCamera;
                Camera.Parameters parameters = camera.getParameters();
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (realFlashOn) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    // Turning off stops the preview, releases the camera and clears the field, so
                    // the next turn-on opens a fresh Camera.
                    camera.stopPreview();
                    camera.release();
                    flashCamera = null;
                } else {
                    // FLASH_MODE_TORCH is preferred; ON is used only when TORCH is not supported. If
                    // neither is listed, the mode is left unchanged.
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                    camera.setParameters(parameters);
                    // On this legacy API the preview has to be running for torch mode to light.
                    camera.startPreview();
                }
            } catch (RuntimeException e) {
                btnFlash.setSelected(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the three registrations in onViewCreated, so no callback reaches a fragment
        // whose views are gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(locationUpdatedReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    /**
     * Does nothing if called before the view exists, since tabViewPager is assigned only in
     * findViews.
     */
    public void changeTab(int index) {
        if (tabViewPager != null) {
            tabViewPager.setCurrentItem(index);
        }
    }

    /**
     * Only clears the button's selected state and does not change the torch. The tabViewPager
     * check serves as a test that the views were found, because btnFlash is assigned in the same
     * findViews call.
     */
    public void turnOffFlash() {
        if (tabViewPager != null) {
            btnFlash.setSelected(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        compass.start();
        // Clears any refresh lock left over from before the pause, so update() below is not
        // skipped.
        setDataDeny = false;
        // The buttons are synced again from the stored settings each time the screen resumes. The
        // magnetic button is selected when true north is off.
        metricBtn.setSelected(CompassUtmAppManager.getInstance().isMetric);
        magneticBtn.setSelected(!CompassUtmAppManager.getInstance().isTrueNorth);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        compass.stop();
    }

    private void findViews(View view) {
        sunView = view.findViewById(R.id.sunView);
        arcView = view.findViewById(R.id.arcView);
        moonView = view.findViewById(R.id.moonView);
        btnFlash = view.findViewById(R.id.btnFlash);
        metricBtn = view.findViewById(R.id.metricBtn);
        txtCourse = view.findViewById(R.id.txtCourse);
        txtAccuracy = view.findViewById(R.id.accurTxt);
        layCompass = view.findViewById(R.id.layCompass);
        imgCompass = view.findViewById(R.id.imgCompass);
        imgLeveler = view.findViewById(R.id.imgLeveler);
        magneticBtn = view.findViewById(R.id.magneticBtn);
        magneticTxt = view.findViewById(R.id.magneticTxt);
        tabViewPager = view.findViewById(R.id.tabViewPager);
        imgLevelerBG = view.findViewById(R.id.imgLevelerBG);
        leftLongLatBtn = view.findViewById(R.id.leftLongLatBtn);
        rightLongLatBtn = view.findViewById(R.id.rightLongLatBtn);
        layStartHeading = view.findViewById(R.id.layStartHeading);
        txtStartHeading = view.findViewById(R.id.txtStartHeading);

        longLatViewPager = view.findViewById(R.id.longLatViewPager);
        calibrationDialog = view.findViewById(R.id.calibrationDialog);
    }

    private void initListeners(View view) {
        // Runs once after the first layout, when real positions and heights are known, and removes
        // itself at once so later layouts do not rescale again.
        layCompass.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    layCompass.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layCompass.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Shrink the compass so it fits above the course label
                int mh = (int) CompassUtmAppManager.getInstance().pxFromDp(36);
                float hi = Objects.requireNonNull(getView()).findViewById(R.id.lblCourse).getTop() - mh;
                int lh = layCompass.getHeight();
                // Guards the division when the compass has not been measured.
                if (lh == 0) return;
                // For example, lblCourse top 900 px, with 36 dp at density 3 giving 108 px, makes
                // hi 792. A layCompass height of 1000 gives f = 0.792, so the compass scales to
                // 79.2%. When f is 1 or more, the compass is never enlarged.
                float f = hi / lh;
                if (f < 1) {
                    layCompass.setScaleX(f);
                    layCompass.setScaleY(f);
                }
            }
        });

        view.findViewById(R.id.closeCalibrationDialogBtn).setOnClickListener(v -> closeCalibrationDialog());

        leftLongLatBtn.setOnClickListener(v -> {
            // Both buttons reach the ends through onPageSelected. This extra branch disables a
            // button that is clicked while already at the edge.
            if (longLatViewPager.getCurrentItem() == 0) {
                leftLongLatBtn.setEnabled(false);
            } else {
                longLatViewPager.setCurrentItem(longLatViewPager.getCurrentItem() - 1);
            }
        });

        rightLongLatBtn.setOnClickListener(v -> {
            if (longLatViewPager.getCurrentItem() == longLatPagerAdapter.getCount() - 1) {
                rightLongLatBtn.setEnabled(false);
            } else {
                longLatViewPager.setCurrentItem(longLatViewPager.getCurrentItem() + 1);
            }
        });

        longLatViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the arrows consistent with the page: on page 0 left is disabled, and on
                // page 3 (getCount() - 1) right is disabled.
                leftLongLatBtn.setEnabled(position != 0);
                rightLongLatBtn.setEnabled(position != longLatPagerAdapter.getCount() - 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        view.findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            // Taps within 1300 ms of the last refresh are ignored. While setDataDeny is true,
            // update() also skips, so the cleared fields stay blank until the lock lifts and the
            // next location broadcast or resume refills them.
            if (setDataDeny) return;
            YahooWeatherHelper.getInstance().updateWeather(CompassUtmAppManager.getInstance().currentLocation);
            setDataDeny = true;
            txtCourse.setText("");
            txtAccuracy.setText("");
            tabPagerAdapter.infoController.reset();
            tabPagerAdapter.weatherController.reset();
            // A Handler made with no Looper argument binds to the current thread's looper, here
            // the UI thread that handles the click.
            new Handler().postDelayed(() -> setDataDeny = false, 1300);

        });

        view.findViewById(R.id.btnThemes).setOnClickListener(view1 -> {
            // Cycles the theme index 0 → 1 → 2 → 0, saves it, then asks the hosting activity to
            // apply it. The cast assumes the host is CompassUtmMainActivity.
            CompassUtmAppManager.getInstance().themeType = ((CompassUtmAppManager.getInstance().themeType + 1) % 3);
            CompassUtmAppManager.getInstance().save();
            ((CompassUtmMainActivity) requireActivity()).applyTheme();
        });

        imgCompass.setOnClickListener(v -> {
            // The selected state of the compass image tracks whether heading mode is on, so each
            // tap toggles between startHeading and stopHeading.
            imgCompass.setSelected(!imgCompass.isSelected());
            if (imgCompass.isSelected()) {
                compass.startHeading();
            } else {
                compass.stopHeading();
            }
        });

        view.findViewById(R.id.btnSunMoon).setOnClickListener(view1 -> {
            view1.setSelected(!view1.isSelected());
            // The sun and moon views are shown or hidden together, following the button's new
            // selected state.
            sunView.setVisibility(view1.isSelected() ? (View.VISIBLE) : (View.GONE));
            moonView.setVisibility(!view1.isSelected() ? (View.GONE) : (View.VISIBLE));
        });

        btnFlash.setOnClickListener(view1 -> {
            view1.setSelected(!view1.isSelected());
            // Passes the inverse of the new selection. See toggleFlashLight for how that maps to
            // torch on or off.
            toggleFlashLight(!view1.isSelected());
        });

        metricBtn.setOnClickListener(view1 -> {
            CompassUtmAppManager.getInstance().isMetric = !CompassUtmAppManager.getInstance().isMetric;
            CompassUtmAppManager.getInstance().save();
            metricBtn.setSelected(CompassUtmAppManager.getInstance().isMetric);
            // After the unit flip, update() reformats accuracy in metres or feet, and a weather
            // update is requested with a null location argument.
            update();
            YahooWeatherHelper.getInstance().updateWeather(null);
        });

        magneticBtn.setOnClickListener(view1 -> {
            CompassUtmAppManager.getInstance().isTrueNorth = !CompassUtmAppManager.getInstance().isTrueNorth;
            CompassUtmAppManager.getInstance().save();
            // Selected means magnetic north, so the button shows the inverse of isTrueNorth.
            magneticBtn.setSelected(!CompassUtmAppManager.getInstance().isTrueNorth);
        });

        magneticBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    magneticBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    magneticBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Reads leveler sizes and positions only after layout has run, since before layout
                // they are all zero. They are handed to the compass, which moves imgLeveler within
                // its background.
                int w = imgLevelerBG.getWidth();
                float x = imgLeveler.getLeft();
                float y = imgLeveler.getTop();
                compass.setLeveler(imgLeveler, w, x, y);
            }
        });
    }

    /**
     * Refresh lock that is true for 1300 ms after the refresh button is tapped. It blocks both
     * another refresh and update().
     */
    private boolean setDataDeny = false;
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean networkException) {

        }

        @Override
        public void weatherUpdated(WeatherInfo weatherInfo) {
            // Weather can arrive after the fragment is detached, so the callback returns without
            // touching views when there is no activity.
            if (getActivity() == null) return;
            // Weather is applied only when the pressure is non-negative. Failures inside are
            // logged and not rethrown.
            if (weatherInfo.atmospherePressure >= 0) {
                try {
                    tabPagerAdapter.updateWeather(weatherInfo);
                    String text, unit;
                    if (CompassUtmAppManager.getInstance().isMetric) {
                        text = String.format(Locale.US, "%s", weatherInfo.atmospherePressure);
                        unit = " mbar";
                    } else {
                        // In imperial mode the millibar pressure is converted and shown with three
                        // decimals. In metric mode the raw value is printed with %s.
                        text = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(weatherInfo.atmospherePressure));
                        unit = " in";
                    }
                    SpannableString ss = new SpannableString(text + unit);
                    ss.setSpan(new RelativeSizeSpan(0.764f), text.length(), text.length() + unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    Log.e("CompassUtm", e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * Four fixed pages show the same location as DMS, degrees and decimal minutes, plain decimal
     * degrees, and UTM. The first three put longitude before latitude.
     */
    public class LongLatPagerAdapter extends PagerAdapter {
        private Location location;

        void updateLocation(Location location) {
            this.location = location;
            // Because getItemPosition returns POSITION_NONE, this call makes the ViewPager destroy
            // and rebuild every live page, which re-runs instantiateItem with the new location.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            TextView textView = new TextView(collection.getContext());
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(0xFFA5A4A4);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(Typefaces.get(collection.getContext(), collection.getContext().getString(R.string.font_arial)));

            // Before any location is set, every page shows an empty string.
            String txt = "";
            if (location != null) {
                switch (position) {
                    case 0:
                        txt = String.format("%s  %s", UnitConverter.convertLongitudeToDMS(location.getLongitude()),
                                UnitConverter.convertLatitudeToDMS(location.getLatitude()));
                        break;
                    case 1:
                        txt = String.format("%s  %s", UnitConverter.convertCoordinateToDMM(location.getLongitude()),
                                UnitConverter.convertCoordinateToDMM(location.getLatitude()));
                        break;
                    case 2:
                        // %f prints six decimal places. For example, longitude 12.5 becomes
                        // "12.500000°". Locale.US keeps the dot as the decimal separator.
                        txt = String.format("%s  %s", String.format(Locale.US, "%f°", location.getLongitude()),
                                String.format(Locale.US, "%f°", location.getLatitude()));
                        break;
                    case 3:
                        txt = UnitConverter.getUtm(location.getLatitude(), location.getLongitude());
                        break;
                }
            }
            textView.setText(txt);
            collection.addView(textView);
            return textView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Holds three views, info, clock and weather, inflated once and reused. Each controller keeps
     * a reference to its view, so updates go through the controller and not through
     * instantiateItem.
     */
    public class TabPagerAdapter extends PagerAdapter {
        private View[] views = new View[3];
        private InfoController infoController;
        private WeatherController weatherController;

        TabPagerAdapter(Context context) {
            views[0] = LayoutInflater.from(context).inflate(R.layout.compass_utm_info_layout, null, false);
            views[1] = LayoutInflater.from(context).inflate(R.layout.compass_utm_clock_layout, null, false);
            views[2] = LayoutInflater.from(context).inflate(R.layout.compass_utm_weather_layout, null, false);
            // The DateController is built on the clock page and not stored; the adapter never
            // calls it after construction.
            new DateController(views[1]);
            infoController = new InfoController(views[0]);
            weatherController = new WeatherController(views[2]);
        }

        void updateLocation(Location location) {
            infoController.update(location);
        }

        void updateWeather(WeatherInfo weatherInfo) {
            weatherController.setWeather(weatherInfo);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            // Adds the same pre-inflated view each time. destroyItem removes it from the pager
            // first, so it has no parent when it is added again.
            View view = views[position];
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Makes every notifyDataSetChanged re-instantiate pages. Since the views are cached,
            // this re-attaches the same instances.
            return POSITION_NONE;
        }
    }

    /**
     * Fired for each Application.LOCATION_UPDATED local broadcast, and simply re-runs update()
     * with the stored location.
     */
    BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }

    };

    /**
     * Returns true only if it hid a visible dialog. It also stamps the close time that
     * onAccuracyChanged uses to hold back reopening for CALIBRATION_CHECK_DELAY.
     */
    public boolean closeCalibrationDialog() {
        if (calibrationDialog != null && calibrationDialog.getVisibility() == View.VISIBLE) {
            calibrationDialog.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private ViewPagerFixed tabViewPager;
    private View layCompass;
    private ArcView arcView;
    private ImageView imgCompass, imgLeveler, imgLevelerBG;
    private View layStartHeading;
    private TextView txtStartHeading;

    private void update() {
        // Reads the location from the shared CompassUtmAppManager and not from the broadcast
        // intent. It skips when there is no fix yet or while the refresh lock is held.
        if (CompassUtmAppManager.getInstance().currentLocation == null) return;
        if (setDataDeny) return;
        tabPagerAdapter.updateLocation(CompassUtmAppManager.getInstance().currentLocation);
        longLatPagerAdapter.updateLocation(CompassUtmAppManager.getInstance().currentLocation);
        // Shows the bearing of the GPS fix with one decimal. For example, 87.25 becomes " 87.3°".
        txtCourse.setText(String.format(Locale.US, " %.1f°", CompassUtmAppManager.getInstance().currentLocation.getBearing()));
        // Accuracy is shown in metres with "M", or converted to feet with "F", following the
        // stored isMetric setting.
        txtAccuracy.setText(CompassUtmAppManager.getInstance().isMetric ?
                getValueBold(getString(R.string.compass_utm_gps_accur),
                        String.format(Locale.US, "%.1f", CompassUtmAppManager.getInstance().currentLocation.getAccuracy()), "M") :
                getValueBold(getString(R.string.compass_utm_gps_accur),
                        String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(CompassUtmAppManager.getInstance().currentLocation.getAccuracy())), "F"));
        compass.setLocation(CompassUtmAppManager.getInstance().currentLocation);
    }

    /**
     * Builds "fix value unit" and styles only the value with the bold font and a color. For
     * example, "GPS accur", "4.0", "M" gives "GPS accur 4.0 M", where indexOf finds "4.0" at 10
     * and spans 10 to 13. indexOf takes the first match, so if fix itself contains the value text,
     * the span lands there.
     */
    private SpannableString getValueBold(String fix, String value, String unit) {
        SpannableString ss = new SpannableString(fix + " " + value + " " + unit);
        int start = ss.toString().indexOf(value);
        Typeface typeface = Typefaces.get(getActivity(), getString(R.string.font_arial_bold));
        ss.setSpan(new CustomTypefaceSpan("", typeface), start, start + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(0xFFD2D2D2), start, start + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Sets the regular font on the text and shrinks the unit to 51% size. A non-empty unit gets a
     * leading space, which counts inside the shrunk range. For example, "12" and "km" give spans 0
     * to 2 and 2 to 5.
     */
    private SpannableString getSpannableString(String text, String unit) {
        // With no activity, the typeface cannot be loaded, so an empty string is returned.
        if (getActivity() == null) return new SpannableString("");
        unit = unit.length() > 0 ? " " + unit : unit;
        SpannableString ss = new SpannableString(text + unit);
        Typeface typeface = Typefaces.get(getActivity(), getString(R.string.font_arial));
        ss.setSpan(new CustomTypefaceSpan("", typeface), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.51f), text.length(), text.length() + unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Field strength is the vector magnitude of the three axes. For example, 30, 40
                // and 0 μT give sqrt(900 + 1600 + 0) = 50, shown as "50".
                double mf = Math.sqrt((
                        ((event.values[0] * event.values[0])
                        + (event.values[1] * event.values[1])
                        + (event.values[2] * event.values[2])
                )));

                magneticTxt.setText(getValueBold(getString(R.string.compass_utm_magn_field), String.format(Locale.US, "%.0f", mf), "μT"));
                // Low and unreliable readings are also sent to onAccuracyChanged on every event,
                // not only when the system reports a change, so the dialog can reappear once the
                // hold time has passed.
                if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                    onAccuracyChanged(event.sensor, event.accuracy);
            }
        }catch (Exception e){
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // High or medium accuracy hides the dialog. Low or unreliable accuracy shows it only
            // if more than 30000 ms have passed since the last close. For example, after a close
            // at time T, low accuracy at T+10 s leaves it hidden, and at T+31 s shows it.
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    closeCalibrationDialog();
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    if (System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY) {
                        calibrationDialog.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }


}
