package com.normerex.tacticalnavigation.direction_compass;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows one saved pin: it loads the PinInfo row whose id arrives in the "id" extra and shows its
 * name, address, local and GMT time, date and position in the chosen coordinate format. The pin
 * can be renamed or removed here.
 */
public class DirectionCompassLibItemDetailActivity extends AppCompatActivity {
    private PinInfo pinInfo;
    private TextView txtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direction_compass_activity_lib_detail);
        // getLongExtra gives 0 when "id" is absent, which matches no row.
        long id = getIntent().getLongExtra("id", 0);
        pinInfo = new Select()
                .from(PinInfo.class)
                .where("Id = ?", id)
                .executeSingle();
        if (pinInfo == null) {
            finish();
            return;
        }

        txtName = findViewById(R.id.txtName);
        txtName.setText(pinInfo.name);
        ((TextView) findViewById(R.id.txtAddress)).setText(pinInfo.address);
        ((TextView) findViewById(R.id.txtCoord)).setText(DirectionCompassMainActivity.coordinateText(pinInfo.lat, pinInfo.lng));

        // The same patterns as the library rows: month or day first, 24 or 12 hours.
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(manager.dateFormatType == 0 ? "EEE MM.dd.yyyy" : "EEE dd.MM.yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat(manager.timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a", Locale.US);
        SimpleDateFormat gmtTimeFormat = new SimpleDateFormat(manager.timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a", Locale.US);
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(pinInfo.date);
        ((TextView) findViewById(R.id.txtDateTime)).setText(String.format("LOCAL %s\nGMT %s\n%s",
                timeFormat.format(date), gmtTimeFormat.format(date), dateFormat.format(date).toUpperCase(Locale.US)));

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
        findViewById(R.id.btnRename).setOnClickListener(view -> showNameDialog());
        findViewById(R.id.btnRemovePin).setOnClickListener(view -> {
            // Deletes the row and closes the screen; the library reloads on resume.
            pinInfo.delete();
            finish();
        });
    }

    private void showNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText input = new EditText(this);
        input.setText(pinInfo.name);

        builder.setMessage("Enter Name");
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> {
            pinInfo.name = input.getText().toString();
            pinInfo.save();
            txtName.setText(pinInfo.name);
        });
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(false);
        builder.show();
    }
}
