/*
 * Binds the six option buttons in onCreate and gives each a click handler that writes one public
 * field of the shared AltimeterProToolsAppManager and then calls reloadData. reloadData repaints
 * every button's selected state from the manager rather than from the click, so the screen always
 * mirrors the singleton. Nothing is written to storage on a click; onPause calls save() on the
 * manager, so leaving the screen by any route, including the back button's finish(), persists the
 * choices.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;

/**
 * Edits the settings held by AltimeterProToolsAppManager: units, coordinate format (0 degrees,
 * minutes and seconds, 1 degrees and decimal minutes, 2 decimal degrees) and whether captured
 * photos carry the watermark. Changes apply to the singleton at once and are saved when the screen
 * pauses.
 */
public class AltimeterProToolsSettingsActivity extends AppCompatActivity {

    private TextView btnMetric, btnImperial, btnDMS, btnDMM, btnDecimal, btnWatermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.altimeter_pro_tools_activity_settings);

        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDMS = findViewById(R.id.btnDMS);
        btnDMM = findViewById(R.id.btnDMM);
        btnDecimal = findViewById(R.id.btnDecimal);
        btnWatermark = findViewById(R.id.btnWatermark);

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        // Each button writes its field, then reloadData re-syncs the selected states.
        btnMetric.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnImperial.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnDMS.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnDMM.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnDecimal.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().cordType = 2;
            reloadData();
        });
        btnWatermark.setOnClickListener(view -> {
            // Flips the current value, so each tap toggles the watermark on or off.
            AltimeterProToolsAppManager.getInstance().includeWatermark = !AltimeterProToolsAppManager.getInstance().includeWatermark;
            reloadData();
        });

        // Paints the states from the values as they stand when the screen opens.
        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so repeated taps cost no writes until the screen is left.
        AltimeterProToolsAppManager.getInstance().save();
    }

    private void reloadData() {
        AltimeterProToolsAppManager manager = AltimeterProToolsAppManager.getInstance();

        btnMetric.setSelected(manager.isMetric);
        btnImperial.setSelected(!manager.isMetric);

        btnDMS.setSelected(manager.cordType == 0);
        btnDMM.setSelected(manager.cordType == 1);
        // Any cordType other than 0 or 1 counts as decimal, so a stored value of 5 still lights
        // exactly one button, Decimal.
        btnDecimal.setSelected(manager.cordType != 0 && manager.cordType != 1);

        btnWatermark.setSelected(manager.includeWatermark);
        btnWatermark.setText(manager.includeWatermark ? "Watermark ON" : "Watermark OFF");
    }
}
