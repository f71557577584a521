/*
 * Settings screen that reads and writes the fields of the DirectionCompassAppManager singleton:
 * north reference, units, date and time formats, and keep-screen-on. Each option button writes one
 * field, and reloadData then syncs the selected state of every option pair from the manager.
 * onPause saves the manager, and onResume refreshes the coordinate format title, which is chosen
 * in another activity. The methods ending in _Click take a View and are not registered in this
 * class; they open the coordinate, sensor and share screens or toggle keep-screen-on.
 */
package com.normerex.tacticalnavigation.direction_compass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;

public class DirectionCompassSettingsActivity extends AppCompatActivity {

    private TextView btnSelectedCoordinates, btnKeepScreenOn, btnMagnetic, btnTrue, btnMetric, btnImperial;
    private TextView btnDateFormat1, btnDateFormat2, btnTimeFormat24, btnTimeFormat12;

    /**
     * Indexed directly by cordType, so it must hold one title for each coordinate type, which
     * means indexes 0 to 6. A cordType outside that range throws.
     */
    String arrTitles[] = {"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.direction_compass_activity_settings);
        findViews();
        initListeners();
        // reloadData marks the stored choices before any click, so the screen opens in step with
        // the manager.
        reloadData();

        SpannableString txtDateFormat1 = new SpannableString(btnDateFormat1.getText());
        // The msyi font is applied to the last 10 characters of the label. The layout text must be
        // at least that long, or the span's start becomes negative. The time buttons below use the
        // last 8 and the last 7 characters the same way.
        txtDateFormat1.setSpan (new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), txtDateFormat1.length() - 10, txtDateFormat1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(txtDateFormat1);

        SpannableString txtDateFormat2 = new SpannableString(btnDateFormat2.getText());
        txtDateFormat2.setSpan (new CustomTypefaceSpan("",  ResourcesCompat.getFont(this, R.font.msyi)), txtDateFormat2.length() - 10, txtDateFormat2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(txtDateFormat2);

        SpannableString txtDateFormat3 = new SpannableString(btnTimeFormat24.getText());
        txtDateFormat3.setSpan (new CustomTypefaceSpan("",  ResourcesCompat.getFont(this, R.font.msyi)), txtDateFormat3.length() - 8, txtDateFormat3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(txtDateFormat3);

        SpannableString txtDateFormat4 = new SpannableString(btnTimeFormat12.getText());
        txtDateFormat4.setSpan (new CustomTypefaceSpan("",  ResourcesCompat.getFont(this, R.font.msyi)), txtDateFormat4.length() - 7, txtDateFormat4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(txtDateFormat4);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Changes are only held in memory until the screen pauses, and this call saves them.
        DirectionCompassAppManager.getInstance().save();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The coordinate type is picked in DirectionCompassDisplayingCoordActivity, so the title
        // is read again each time this screen returns.
        btnSelectedCoordinates.setText(arrTitles[DirectionCompassAppManager.getInstance().cordType]);

        DirectionCompassAppManager.getInstance().updateScreenTimeOut(this);
    }

    private void findViews() {
        btnSelectedCoordinates = findViewById(R.id.btnSelectedCoordinates);
        btnKeepScreenOn = findViewById(R.id.btnKeepScreenOn);

        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue = findViewById(R.id.btnTrue);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);

        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnMagnetic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().isTrueNorth = false;
                reloadData();
            }
        });
        btnTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().isTrueNorth = true;
                reloadData();
            }
        });

        btnMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().isMetric = true;
                reloadData();
            }
        });
        btnImperial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().isMetric = false;
                reloadData();
            }
        });

        btnDateFormat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().dateFormatType = 0;
                reloadData();
            }
        });
        btnDateFormat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().dateFormatType = 1;
                reloadData();
            }
        });

        btnTimeFormat24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().timeFormatType = 0;
                reloadData();
            }
        });
        btnTimeFormat12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectionCompassAppManager.getInstance().timeFormatType = 1;
                reloadData();
            }
        });
    }

    /**
     * Each boolean setting drives a pair of buttons with opposite states, so exactly one button in
     * the pair is selected. For the format types, values other than 0 and 1 leave both buttons
     * unselected.
     */
    private void reloadData() {
        btnKeepScreenOn.setSelected(DirectionCompassAppManager.getInstance().keepScreenOn);

        btnTrue.setSelected(DirectionCompassAppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!DirectionCompassAppManager.getInstance().isTrueNorth);

        btnMetric.setSelected(DirectionCompassAppManager.getInstance().isMetric);
        btnImperial.setSelected(!DirectionCompassAppManager.getInstance().isMetric);

        btnDateFormat1.setSelected(DirectionCompassAppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(DirectionCompassAppManager.getInstance().dateFormatType == 1);
        btnTimeFormat24.setSelected(DirectionCompassAppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(DirectionCompassAppManager.getInstance().timeFormatType == 1);
    }

    public void btnSelectCoord_Click(View view) {
        startActivity(new Intent(this, DirectionCompassDisplayingCoordActivity.class));
    }

    public void btnSensorInfo_Click(View view) {
        startActivity(new Intent(this, DirectionCompassSensorsActivity.class));
    }

    public void btnKeepScreenOn_Click(View view) {
        // The toggle is applied to this window at once, instead of waiting for the next resume.
        DirectionCompassAppManager.getInstance().keepScreenOn = !DirectionCompassAppManager.getInstance().keepScreenOn;
        btnKeepScreenOn.setSelected(DirectionCompassAppManager.getInstance().keepScreenOn);
        DirectionCompassAppManager.getInstance().updateScreenTimeOut(this);
    }

    /**
     * Opens the system chooser so the user can send a fixed plain-text recommendation through any
     * app that accepts ACTION_SEND.
     */
    public void btnTell_Click(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id=com.normerex.tacticalnavigation");

        startActivity(Intent.createChooser(sendIntent, "Share Photo Stamp Camera"));
    }

}
