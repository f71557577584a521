/*
 * Shows one saved pin on a Google map, together with its date, local and GMT time, and its
 * position in seven coordinate formats, and lets the user share, rename or delete it. onCreate
 * finds the PinInfo row from the "id" extra, wires views and listeners, and sets the date and time
 * patterns from the TacticalNAvAppManager settings. It then fills the text fields and requests the
 * map asynchronously. onMapReady stores the map, applies the saved map type and draws the single
 * marker through reloadPins. Buttons that need the map call getMap and return while mMap is still
 * null, so a tap made before the map is ready only starts loading it.
 */
package com.normerex.tacticalnavigation.tactical_nav;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.direction_compass.utils.GridViewLocation;
import com.normerex.tacticalnavigation.tactical_nav.utilities.TacticalNAvAppManager;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The class is the map fragment's OnMapReadyCallback, which is how mMap gets set. It is also the
 * camera-idle listener registered in onMapReady.
 */
public class TacticalNavLibItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Overlay sheet holding the rename and remove buttons. Tapping the info window fades it in;
     * tapping the sheet itself fades it out.
     */
    private View laySheet;
    private GoogleMap mMap;
    /**
     * Seven coordinate renderings of the pin, filled by initInfo and read back as text by
     * prepareText. Both methods depend on this order.
     */
    private TextView txtCoord1, txtCoord2, txtCoord3, txtCoord4, txtCoord5, txtCoord6, txtCoord7;
    private TextView localTimeTextView, gmtTimeTextView, dateTextView;
    /**
     * The initial patterns below are placeholders; onCreate replaces them from the user's time and
     * date format settings before initInfo uses them.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    /**
     * Three-letter US weekday, uppercased and prefixed directly to the date in dateTextView.
     */
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);

    /**
     * Date format for the info window. It starts with the weekday so that the first three
     * characters can be given a separate font span.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    private GridViewLocation gridView;

    private ImageView btn3D;

    private View dot1;
    private View dot2;

    /**
     * Position of the current map type in the popup menu, used to highlight it. setMapType keeps
     * it in step with the chosen item id.
     */
    private int popUpPos = 0;

    private PinInfo pinInfo;
    /**
     * Marker of the shown pin. It is set by reloadPins and by the info-window click handler.
     * Rename and remove do nothing while it is null.
     */
    private Marker currentMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before findViews, because every findViewById below depends
        // on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tactical_nav_activity_lib_detail);
        if (getIntent() == null) {
            finish();
            return;
        }
        // Without extras there is no pin id, so the screen closes instead of querying for a
        // missing row.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // getLong returns 0 when "id" is absent. The query then finds no row, and the null check
        // below closes the activity.
        long id = getIntent().getExtras().getLong("id");
        pinInfo = new Select()
                .from(PinInfo.class)
                .where("Id = ?", id)
                .executeSingle();
        if (pinInfo == null) {
            finish();
            return;
        }

        // findViews must run before initListeners, because the listeners are attached to, and
        // capture, the views it assigns.
        findViews();
        initListeners();
        gridView.dontShowTarget();
        gridView.showGrid(TacticalNAvAppManager.getInstance().showGrid);
        // dateFormatType 0 puts the month first and any other value puts the day first. The marker
        // format is forced to UTC to match the GMT time shown above it.
        dateFormatMarker.applyPattern(TacticalNAvAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.applyPattern(TacticalNAvAppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        // timeFormatType 0 gives a 24-hour clock, and any other value gives a 12-hour clock with
        // AM/PM. timeFormat keeps the device's default zone for the LOCAL line, while
        // gmtTimeFormat is switched to UTC.
        timeFormat.applyPattern(TacticalNAvAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(TacticalNAvAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // initInfo must follow the pattern setup, since it formats the pin date with these
        // formatters.
        initInfo();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        mapFragment.getMapAsync(this);
    }

    private void findViews() {
        laySheet = findViewById(R.id.laySheet);
        gridView = findViewById(R.id.gridView);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot1.setSelected(true);

        btn3D = findViewById(R.id.btn3D);

        localTimeTextView = findViewById(R.id.localTimeTextView);
        gmtTimeTextView = findViewById(R.id.gmtTimeTextView);
        dateTextView = findViewById(R.id.dateTextView);

        txtCoord1 = findViewById(R.id.txtCoord1);
        txtCoord2 = findViewById(R.id.txtCoord2);
        txtCoord3 = findViewById(R.id.txtCoord3);
        txtCoord4 = findViewById(R.id.txtCoord4);
        txtCoord5 = findViewById(R.id.txtCoord5);
        txtCoord6 = findViewById(R.id.txtCoord6);
        txtCoord7 = findViewById(R.id.txtCoord7);
    }

    private void initListeners() {
        WizardPagerAdapter myPagerAdapter = new WizardPagerAdapter();
        ViewPager pager = findViewById(R.id.pagerLib);
        pager.setAdapter(myPagerAdapter);
        // With two pages, a limit of 2 keeps both pages attached. Both come from the activity
        // layout and are never destroyed.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The two dots act as page indicators; exactly one is selected at a time.
                dot1.setSelected(i == 0);
                dot2.setSelected(i == 1);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        findViewById(R.id.btnGrid).setOnClickListener(view -> {
            // The grid flag lives on the manager singleton, so the toggle is read back from there
            // and not kept in this activity.
            TacticalNAvAppManager.getInstance().showGrid = !TacticalNAvAppManager.getInstance().showGrid;
            gridView.showGrid(TacticalNAvAppManager.getInstance().showGrid);
        });

        btn3D.setOnClickListener(view -> {
            if (mMap == null) {
                getMap();
                return;
            }
            // The button's selected state is the 3D flag. centerMap reads it to choose between a
            // 3D and a flat camera move.
            btn3D.setSelected(!btn3D.isSelected());
            gridView.showin3D(btn3D.isSelected());
            if (btn3D.isSelected()) {
                goto3D(mMap.getCameraPosition().target);
            } else {
                // Leaving 3D returns to a flat view at zoom 15 over the current centre. It then
                // reapplies the saved map type, because goto3D forced the map to the normal type.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)
                        .zoom(15)
                        .tilt(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                setMapType(TacticalNAvAppManager.getInstance().mapTypeId);
            }
        });

        findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer catch covers building the text and intent. The inner catch turns a
                // failed launch, for example when no app handles this type, into a toast.
                try {
                    String text = prepareText();
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // The intent carries the text in the "sms_body" extra under the MMS/SMS
                    // directory type, so a messaging app opens with the message pre-filled.
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("sms_body", text);
                    try {
                        startActivity(smsIntent);
                    } catch (Exception e) {
                        Toast.makeText(TacticalNavLibItemDetailActivity.this, "SMS application not found", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = prepareText();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sendIntent, "Share Location"));
            }
        });

        findViewById(R.id.mapModeButton).setOnClickListener(view -> {
            changeMapType(view);
        });

        findViewById(R.id.myLocationButton).setOnClickListener(view -> {
            // The settings check is asynchronous and may show a system dialog, while centerMap
            // runs at once with whatever location the map already has.
            checkSettingsForLocationServices();
            centerMap();
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(view -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(view -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnRename).setOnClickListener(view -> showNameDialog());
        findViewById(R.id.btnRemovePin).setOnClickListener(view -> removePin());

        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });

        laySheet.setOnClickListener(view -> {
            // Fade out first and hide only when the animation ends; hiding at once would cut the
            // fade short. The listener is added right after start but still receives the end
            // event, which fires later.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(laySheet, "alpha", 0f);
            objectAnimator.start();
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    laySheet.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        });

    }

    /**
     * Builds the shared message: the address, each coordinate label followed by the text already
     * shown in its field, and a maps link. If an exception occurs, the text built so far is
     * returned.
     */
    private String prepareText() {
        String text = pinInfo.address + "\n\n";
        try {
            text += "Dec Degs" + "\n";
            text += txtCoord1.getText() + "\n";
            text += "Dec Degs Micro" + "\n";
            text += txtCoord2.getText() + "\n";
            text += "Dec Mins" + "\n";
            text += txtCoord3.getText() + "\n";
            text += "Deg Min Secs" + "\n";
            text += txtCoord4.getText() + "\n";
            text += "Dec Mins Secs" + "\n";
            text += txtCoord5.getText() + "\n";
            text += "UTM" + "\n";
            text += txtCoord6.getText() + "\n";
            text += "MGRS,USNG" + "\n";
            text += txtCoord7.getText() + "\n\n";
            // Locale.US already gives a dot decimal separator, so the replace is only a guard. %f
            // gives six decimals, so a latitude of 12.5 becomes "12.500000".
            String latStr = String.format(Locale.US, "%f", pinInfo.lat).replace(",", ".");
            String lngStr = String.format(Locale.US, "%f", pinInfo.lng).replace(",", ".");
            text += String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latStr, lngStr);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(e.getLocalizedMessage()));
        }
        return text;
    }

    /**
     * Centers on the device position that the map's location layer reports. If that layer is off
     * or has no fix, the resulting exception is caught and the camera does not move.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }
        try {
            LatLng target = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            if (btn3D.isSelected()) {
                goto3D(target);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the plain map type and tilts to 67.5 degrees at zoom 17 over the target, giving
     * a perspective view. Tilt gestures are disabled in onMapReady, so this is the only way the
     * map tilts.
     */
    private void goto3D(LatLng target) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(17)
                .tilt(67.5f)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void changeMapType(View view) {
        if (mMap == null) {
            getMap();
            return;
        }

        // The theme wrapper applies the app's popup style to the menu.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.TacticalNavPopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, view);
        popup.inflate(R.menu.tactical_nav_map_menu);

        // Highlight the currently selected map type
        SpannableString s = new SpannableString(popup.getMenu().getItem(popUpPos).getTitle());
        // Recolors the title of the currently active map type. This relies on the menu items being
        // in the same order as the popUpPos values set in setMapType.
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        popup.getMenu().getItem(popUpPos).setTitle(s);

        popup.setOnMenuItemClickListener(item -> {
            // Returning true marks the click as handled, so the menu closes without further
            // dispatch.
            setMapType(item.getItemId());
            return true;
        });
        popup.show();
    }

    private void setMapType(int mapTypeId) {
        // The id is stored before the map is touched, so it is kept even if applying it throws. An
        // id matching no branch is stored but leaves the map and popUpPos unchanged.
        TacticalNAvAppManager.getInstance().mapTypeId = mapTypeId;
        try {
            if (mapTypeId == R.id.standard) {
                // Styled variants load a raw JSON style and use the normal type, because map
                // styles apply to normal-type maps. Satellite, terrain and hybrid only change the
                // type.
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_standard_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } else if (mapTypeId == R.id.satellite) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                popUpPos = 1;
            } else if (mapTypeId == R.id.terrain) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                popUpPos = 2;
            } else if (mapTypeId == R.id.hybrid) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                popUpPos = 3;
            } else if (mapTypeId == R.id.aubergine) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_aubergine_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 4;
            } else if (mapTypeId == R.id.night) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_night_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 5;
            } else if (mapTypeId == R.id.dark) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_dark_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 6;
            } else if (mapTypeId == R.id.retro) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_retro_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 7;
            } else if (mapTypeId == R.id.silver) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.tactical_nav_silver_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 8;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the fragment for the map again; onMapReady then runs the full setup. Callers return
     * right after it, so a tap made before the map is ready only starts loading it.
     */
    private void getMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        mapFragment.getMapAsync(this);
    }

    private void initInfo() {
        // pinInfo.date is used as epoch milliseconds. The same instant is shown in the device's
        // zone on the LOCAL line and in UTC on the GMT line.
        Date date = new Date(pinInfo.date);
        // The uppercased weekday and the date are joined without a separator.
        dateTextView.setText(String.format("%s%s", dayOfWeekFormat.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
        localTimeTextView.setText(String.format("LOCAL%s", timeFormat.format(date)));
        gmtTimeTextView.setText(String.format("GMT%s", gmtTimeFormat.format(date)));

        double lat = pinInfo.lat;
        double lng = pinInfo.lng;
        txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lng)));
        // The boolean passed to each converter is true for latitude and false for longitude.
        txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(lat, true), CoordinateConverter.decDegsMicro(lng, false)));
        txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lng, false)));
        txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lng, false)));
        txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(lat, true), CoordinateConverter.decMinSecs(lng, false)));
        txtCoord6.setText(CoordinateConverter.utmFromLatLon(lat, lng));
        txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(lat, lng));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Registering this listener is all that happens on camera idle, since onCameraIdle is
        // empty.
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in location button is hidden; myLocationButton in the layout does this job
        // through centerMap.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // Installs the custom info window and draws the marker before the map type is applied.
        setOnInfoWindowClickListener();
        setMapType(TacticalNAvAppManager.getInstance().mapTypeId);

        // The blue location dot is enabled only if fine or coarse location permission was granted.
        // Without it, centerMap finds no location and does nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    private void setOnInfoWindowClickListener() {
        mMap.setInfoWindowAdapter(adapter);
        reloadPins();
        // Tapping the marker's info window remembers the marker and fades the action sheet in from
        // its current alpha.
        mMap.setOnInfoWindowClickListener(marker -> {
            try {
                currentMarker = marker;
                laySheet.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(laySheet, "alpha", 1f);
                objectAnimator.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the whole info window from pinInfo and ignores the marker it is given, since this
     * screen shows only one pin.
     */
    private final GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(final Marker marker) {
            try {
                View view = getLayoutInflater().inflate(R.layout.tactical_nav_info_window, null);
                TextView txtName = view.findViewById(R.id.txtName);
                txtName.setText(pinInfo.name);
                TextView txtAddress = view.findViewById(R.id.txtAddress);
                // The address is shown uppercased.
                txtAddress.setText(pinInfo.address.toUpperCase(Locale.US));
                Date date = new Date(pinInfo.date);
                SpannableString s1 = new SpannableString("GMT" + gmtTimeFormat.format(date) + "\n");
                Typeface arialRegular = ResourcesCompat.getFont(TacticalNavLibItemDetailActivity.this, R.font.arial);
                // Spans characters 0 to 3: the "GMT" prefix here, and the three-letter weekday in
                // s2. Those parts get a different font from the rest of the line.
                s1.setSpan(new CustomTypefaceSpan("", arialRegular), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString s2 = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
                s2.setSpan(new CustomTypefaceSpan("", arialRegular), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView txtDateTime = view.findViewById(R.id.txtDateTime);
                txtDateTime.setText(TextUtils.concat(s1, s2));
                return view;
            } catch (Exception e) {
                e.printStackTrace();
                // If getInfoWindow returns null, the map asks getInfoContents. That also returns
                // null, so the default info window is shown.
                return null;
            }
        }

        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    };

    private void showNameDialog() {
        if (currentMarker == null) {
            return;
        }
        // Clicking the sheet runs its fade-out handler, so the sheet is dismissed before the
        // dialog appears.
        laySheet.performClick();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText input = new EditText(this);
        input.setText(pinInfo.name);

        builder.setMessage("Enter Name");
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> {
            // The name is saved to the database, then the info window is reopened so the adapter
            // re-reads pinInfo.name.
            pinInfo.name = input.getText().toString();
            pinInfo.save();
            currentMarker.showInfoWindow();
        });
        builder.setNegativeButton("Cancel", null);
        // The dialog can be closed only with OK or Cancel.
        builder.setCancelable(false);
        builder.show();

        // Simulate a tap on the input so it gets focus, then move the cursor to the end
        new Handler().postDelayed(() -> {
            // After 300 ms the dialog is on screen. A synthetic down/up tap gives the field focus,
            // and the cursor is then placed after the existing name.
            input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            input.setSelection(input.getText().length());
        }, 300);
    }

    /**
     * Deletes the pin's database row and closes the screen; no marker clean-up is needed because
     * the activity ends.
     */
    private void removePin() {
        if (currentMarker == null) {
            return;
        }

        pinInfo.delete();
        finish();
    }

    /**
     * Draws the single marker for the pin. If the map is not ready yet, it requests the map and
     * runs again from the callback.
     */
    private void reloadPins() {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
            mapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                reloadPins();
            });
            return;
        }
        // Clearing first means repeated calls leave exactly one marker.
        mMap.clear();

        if (pinInfo == null) {
            finish();
            return;
        }

        LatLng latLng = new LatLng(pinInfo.lat, pinInfo.lng);

        MarkerOptions optionsSalariesMarker = new MarkerOptions();
        optionsSalariesMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.tactical_nav_img_pin));
        optionsSalariesMarker.position(latLng);
        // The title is set only so the marker has one.
        optionsSalariesMarker.title(String.valueOf(0));

        currentMarker = mMap.addMarker(optionsSalariesMarker);
        // The info window is opened at once, so the pin's details show without a tap. The camera
        // then centers on the pin at zoom 15.
        currentMarker.showInfoWindow();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
    }

    /**
     * Asks the location settings service whether high-accuracy updates, every 10 s and at most
     * every 5 s, are possible. The success listener does nothing.
     */
    public void checkSettingsForLocationServices() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, locationSettingsResponse -> {
        });

        task.addOnFailureListener(this, e -> {
            // Only resolvable failures lead to action: the system dialog to change the settings is
            // started with request code 105. Other failures, and a failed dialog launch, are
            // ignored.
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult(this, 105);
                } catch (IntentSender.SendIntentException ignored) {
                }
            }
        });
    }

    @Override
    public void onCameraIdle() {
    }

    /**
     * Both pages are views already in the activity layout. instantiateItem looks them up instead
     * of inflating them, and destroyItem leaves them in place.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            int resId = 0;
            // getCount is 2, so only positions 0 and 1 reach this switch.
            switch (position) {
                case 0:
                    resId = R.id.page1;
                    break;
                case 1:
                    resId = R.id.page2;
                    break;
            }
            return findViewById(resId);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // matches each page to its view.
            return arg0 == arg1;
        }
    }
}
