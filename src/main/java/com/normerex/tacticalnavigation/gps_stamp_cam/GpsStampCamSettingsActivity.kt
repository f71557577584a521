/*
 * Shows and edits the camera stamp settings held in the shared GpsStampCamAppManager singleton.
 * Each toggle, switch and the keep-screen-on row writes its new value straight into that manager,
 * but the values are only persisted when onPause calls save(). onResume pushes the stored values
 * back onto every control and shows the chosen coordinate format's title. This keeps the screen in
 * step with changes made elsewhere, such as on the coordinate list opened by btnSelectCoordClick.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch

class GpsStampCamSettingsActivity : AppCompatActivity() {
    companion object {

        /**
         * Holds the same titles in the same order as the coordinate list's adapter; onResume
         * indexes this array with cordType, so an entry added there must be added here too.
         */
        @JvmStatic
        val arrTitles = arrayOf(
            "Dec Degs",
            "Dec Degs Micro",
            "Dec Mins",
            "Deg Min Secs",
            "Dec Mins Secs", "UTM", "MGRS, USNG"
        )

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    GpsStampCamSettingsActivity::class.java
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.not_cam_pro_activity_settings)

        initListeners()
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }

        // Position 0 selects true north, any other position magnetic north
        findViewById<ToggleSwitch>(R.id.north_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                if (position == 0) {
                    GpsStampCamAppManager.getInstance().isTrueNorth = true
                } else {
                    GpsStampCamAppManager.getInstance().isTrueNorth = false
                }
            }
        })

        // The toggle position is stored directly as dateFormatType, so the stored number is simply
        // the index of the chosen toggle entry.
        findViewById<ToggleSwitch>(R.id.date_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                GpsStampCamAppManager.getInstance().dateFormatType = position
            }
        })

        findViewById<ToggleSwitch>(R.id.time_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                GpsStampCamAppManager.getInstance().timeFormatType = position
            }
        })

        // Each switch mirrors one boolean visibility flag on the manager; these values live only
        // in memory until onPause saves them.
        findViewById<Switch>(R.id.displayingTimeFormatSwitch).setOnCheckedChangeListener { _, isTimeVisible ->
            GpsStampCamAppManager.getInstance().isTimeVisible = isTimeVisible
        }
        findViewById<Switch>(R.id.displayingGmtTimeSwitch).setOnCheckedChangeListener { _, isGmtTimeVisible ->
            GpsStampCamAppManager.getInstance().isGmtTimeVisible = isGmtTimeVisible
        }
        findViewById<Switch>(R.id.displayingCoordinatesSwitch).setOnCheckedChangeListener { _, isCoordinatesVisible ->
            GpsStampCamAppManager.getInstance().isCoordinatesVisible = isCoordinatesVisible
        }
        findViewById<Switch>(R.id.displayingAddressSwitch).setOnCheckedChangeListener { _, isAddressVisible ->
            GpsStampCamAppManager.getInstance().isAddressVisible = isAddressVisible
        }
        findViewById<Switch>(R.id.displayingDateSwitch).setOnCheckedChangeListener { _, isDateVisible ->
            GpsStampCamAppManager.getInstance().isDateVisible = isDateVisible
        }
        findViewById<Switch>(R.id.displayingSunriseSunSetSwitch).setOnCheckedChangeListener { _, isSunsetSunRiseVisible ->
            GpsStampCamAppManager.getInstance().isSunsetSunRiseVisible = isSunsetSunRiseVisible
        }

        // Tapping anywhere on the row flips the radio button and then copies its new state into
        // isKeepScreenOn, so the flag matches what the button shows.
        findViewById<LinearLayout>(R.id.keep_screen_on_layout).setOnClickListener {
            findViewById<RadioButton>(R.id.keep_screen_radio_btn).isChecked =
                !findViewById<RadioButton>(R.id.keep_screen_radio_btn).isChecked
            GpsStampCamAppManager.getInstance().isKeepScreenOn =
                findViewById<RadioButton>(R.id.keep_screen_radio_btn).isChecked
        }
    }

    /**
     * Persists all edits made on this screen. It also runs when the coordinate list is opened on
     * top, so edits here are saved before that screen saves its own choice.
     */
    override fun onPause() {
        super.onPause()
        GpsStampCamAppManager.getInstance().save()
    }

    override fun onResume() {
        super.onResume()
        // cordType is used as an index into arrTitles, so it must lie between 0 and 6; after the
        // UTM row (position 5) is picked, this shows "UTM".
        findViewById<TextView>(R.id.btnSelectedCoordinates).text =
            arrTitles[GpsStampCamAppManager.getInstance().cordType]
        reloadData()
    }

    /**
     * Copies every stored value back onto its control; the north toggle maps true north to
     * position 0 and magnetic north to 1, mirroring the mapping in its listener.
     */
    private fun reloadData() {
        findViewById<ToggleSwitch>(R.id.north_toggle).setCheckedPosition(if (GpsStampCamAppManager.getInstance().isTrueNorth) 0 else 1)
        findViewById<ToggleSwitch>(R.id.time_toggle).setCheckedPosition(GpsStampCamAppManager.getInstance().timeFormatType)
        findViewById<ToggleSwitch>(R.id.date_toggle).setCheckedPosition(GpsStampCamAppManager.getInstance().dateFormatType)
        findViewById<Switch>(R.id.displayingDateSwitch).isChecked = GpsStampCamAppManager.getInstance().isDateVisible
        findViewById<Switch>(R.id.displayingAddressSwitch).isChecked =
            GpsStampCamAppManager.getInstance().isAddressVisible
        findViewById<Switch>(R.id.displayingCoordinatesSwitch).isChecked =
            GpsStampCamAppManager.getInstance().isCoordinatesVisible
        findViewById<Switch>(R.id.displayingGmtTimeSwitch).isChecked =
            GpsStampCamAppManager.getInstance().isGmtTimeVisible
        findViewById<Switch>(R.id.displayingTimeFormatSwitch).isChecked = GpsStampCamAppManager.getInstance().isTimeVisible
        findViewById<Switch>(R.id.displayingSunriseSunSetSwitch).isChecked =
            GpsStampCamAppManager.getInstance().isSunsetSunRiseVisible
        findViewById<RadioButton>(R.id.keep_screen_radio_btn).isChecked =
            GpsStampCamAppManager.getInstance().isKeepScreenOn
    }


    /**
     * Opens the coordinate format list; the new choice reaches this screen through onResume when
     * the user returns.
     */
    fun btnSelectCoordClick(view: View?) {
        GpsStampCamDisplayingCoordinatesActivity.start(view?.context!!)
    }
}
