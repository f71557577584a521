/*
 * Lets the user choose the north reference, the unit system and the date and time formats. The
 * choices are stored as fields on the TacticalNAvAppManager singleton. Each button writes its
 * field and then calls reloadData, which marks every button's selected state from the manager
 * again, so each pair shows one choice. The choices are persisted with save() when the activity
 * pauses, and the library screen reads the date and time types in its own onResume.
 */
package com.normerex.tacticalnavigation.tactical_nav;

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
import com.normerex.tacticalnavigation.tactical_nav.utilities.TacticalNAvAppManager;

public class TacticalNavSettingsActivity extends AppCompatActivity {

    private TextView btnTrue, btnMagnetic, btnMetric, btnImperial;
    private TextView btnDateFormat1, btnDateFormat2, btnTimeFormat24, btnTimeFormat12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This request must come before setContentView for the window feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tactical_nav_activity_settings);

        // The fields must be filled before initListeners and reloadData run, because both use
        // them.
        findViews();
        initListeners();

        reloadData();

        SpannableString spannableString1 = new SpannableString(btnDateFormat1.getText());
        // Sets the msyi font on the last 10 characters of the label. The label text must have at
        // least 10 characters, or the span start would be negative.
        spannableString1.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), spannableString1.length() - 10, spannableString1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(spannableString1);

        SpannableString spannableString2 = new SpannableString(btnDateFormat2.getText());
        // Same styling as the first date label: the last 10 characters use the msyi font.
        spannableString2.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), spannableString2.length() - 10, spannableString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(spannableString2);

        SpannableString spannableString3 = new SpannableString(btnTimeFormat24.getText());
        // Only the last 8 characters of the 24-hour label use the msyi font, so the label needs at
        // least 8 characters.
        spannableString3.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), spannableString3.length() - 8, spannableString3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(spannableString3);

        SpannableString spannableString4 = new SpannableString(btnTimeFormat12.getText());
        // Only the last 7 characters of the 12-hour label use the msyi font, so the label needs at
        // least 7 characters.
        spannableString4.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), spannableString4.length() - 7, spannableString4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(spannableString4);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners change only the in-memory manager fields, so this save on every pause is what
        // keeps the choices after leaving the screen.
        TacticalNAvAppManager.getInstance().save();
    }

    private void findViews() {
        btnTrue = findViewById(R.id.btnTrue);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        // Each listener sets one manager field and then refreshes the selected states; nothing is
        // saved until onPause.
        btnTrue.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().isTrueNorth = true;

            reloadData();
        });

        btnMagnetic.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().isTrueNorth = false;

            reloadData();
        });

        btnMetric.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().isMetric = true;

            reloadData();
        });

        btnImperial.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().isMetric = false;

            reloadData();
        });

        btnDateFormat1.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().dateFormatType = 0;

            reloadData();
        });

        btnDateFormat2.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().dateFormatType = 1;

            reloadData();
        });

        btnTimeFormat24.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().timeFormatType = 0;

            reloadData();
        });

        btnTimeFormat12.setOnClickListener(view -> {
            TacticalNAvAppManager.getInstance().timeFormatType = 1;

            reloadData();
        });
    }

    /**
     * Each boolean pair always has exactly one button selected. For dateFormatType and
     * timeFormatType, a value other than 0 or 1 would leave both buttons of the pair unselected.
     */
    private void reloadData() {
        btnTrue.setSelected(TacticalNAvAppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!TacticalNAvAppManager.getInstance().isTrueNorth);

        btnMetric.setSelected(TacticalNAvAppManager.getInstance().isMetric);
        btnImperial.setSelected(!TacticalNAvAppManager.getInstance().isMetric);

        btnDateFormat1.setSelected(TacticalNAvAppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(TacticalNAvAppManager.getInstance().dateFormatType == 1);
        btnTimeFormat24.setSelected(TacticalNAvAppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(TacticalNAvAppManager.getInstance().timeFormatType == 1);
    }

    /**
     * Offers a fixed plain-text message through the system share chooser using ACTION_SEND.
     */
    public void btnTell_Click(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,"Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id=com.normerex.tacticalnavigation");
        startActivity(Intent.createChooser(intent, "Location Info"));
    }
}
