/*
 * Shows and edits the measure-map preferences: coordinate format, measurement units, marker type
 * and color, area color, date and time formats, map compass and keep-screen-on. onCreate looks up
 * every view, attaches listeners, fills the views from SettingsViewModel getters, then observes
 * view-model LiveData whose events set the checkboxes and radio groups. User changes go from the
 * listeners straight into SettingsViewModel setters. Coordinate format and units are picked in
 * separate screens through two activity-result launchers, whose results update both the label and
 * the view model. The GPS accuracy label is rebuilt from the stored accuracy and unit in onStart
 * and after each unit pick.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.Color
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.CoordinateFormatTypeItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateFormat
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateTimeUtils
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.Event
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.LengthConverter
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MarkerType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.OpenCoordinatesFormatTypesActivityContract
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.OpenMeasurementUnitsActivityContract
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.TimeFormat
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.SettingsViewModel
import java.util.Date
import java.util.Locale

/**
 * Preference values live in SettingsViewModel, obtained through viewModels() so it survives
 * configuration changes; the activity itself keeps only view references.
 */
class MeasureMapSettingsActivity : AppCompatActivity() {

    private val settingsViewModel: SettingsViewModel by viewModels()

    /**
     * View references are assigned in findViews; reading any of them before onCreate has called
     * findViews throws UninitializedPropertyAccessException.
     */
    lateinit var settingsToolbar: Toolbar
    lateinit var gpsAccuracyInfoTextView: TextView

    lateinit var displayCoordinatesLayout: ConstraintLayout
    lateinit var displayCoordinatesTextView: TextView

    lateinit var measurementUnitsLayout: ConstraintLayout
    lateinit var measurementUnitsTextView: TextView

    lateinit var pinDotColorRadioGroup: RadioGroup
    lateinit var areaColorRadioGroup: RadioGroup
    lateinit var dateFormatRadioGroup: RadioGroup
    lateinit var timeFormatRadioGroup: RadioGroup
    lateinit var keepScreenOnCheckBox: CheckBox
    lateinit var mapCompassCheckBox: CheckBox
    lateinit var pinCheckBox: CheckBox
    lateinit var dotCheckBox: CheckBox
    lateinit var dateMonthFirstRadioButton: RadioButton
    lateinit var dateDayFirstRadioButton: RadioButton
    lateinit var timeFormatAllRadioButton: RadioButton
    lateinit var timeFormatHalfRadioButton: RadioButton

    companion object {
        /**
         * Starts this screen with an explicit intent and no extras; everything it shows is read
         * from stored preferences, so callers pass nothing.
         */
        fun open(context: Activity) {
            context.startActivity(Intent(context, MeasureMapSettingsActivity::class.java))
        }
    }

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity is started, as the Activity Result API requires. A null result leaves both the
     * label and the stored format unchanged.
     */
    private val getCheckedCoordinateType =
        registerForActivityResult(OpenCoordinatesFormatTypesActivityContract()) { result ->
            result?.let {
                displayCoordinatesTextView.text = result
                settingsViewModel.setPreferenceCoordinateFormatType(result)
            }
        }

    /**
     * Same pattern as the coordinate launcher, but a new unit also changes how GPS accuracy is
     * printed, so the accuracy label is rebuilt right after the unit is stored.
     */
    private val getCheckedMeasurementType =
        registerForActivityResult(OpenMeasurementUnitsActivityContract()) { result ->
            result?.let {
                measurementUnitsTextView.text = result
                settingsViewModel.setPreferenceMeasurementUnitType(result)
                setGpsAccuracyInfo()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measure_map_activity_settings)

        // findViews must run first because every later step touches the lateinit views. Listeners
        // are attached before initFields, so the RadioGroup.check calls there fire the color
        // listeners and write the just-read colors back to the view model. observeData runs last,
        // and each LiveData update that flips a checkbox or radio group also goes through its
        // listener.
        findViews()
        setToolbar()
        setListeners()
        initFields()
        observeData()
    }

    private fun setToolbar() {
        setSupportActionBar(settingsToolbar)
        // The up arrow enabled here is handled by onSupportNavigateUp.
        supportActionBar?.title = "SETTINGS"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initFields() {
        displayCoordinatesTextView.text = settingsViewModel.getPreferenceCoordinateFormatType()
        measurementUnitsTextView.text = settingsViewModel.getPreferenceMeasurementUnitType()
        pinDotColorRadioGroup.check(settingsViewModel.getPreferencePinDotColor().toId())
        areaColorRadioGroup.check(settingsViewModel.getPreferenceAreaColor().areaColorToId())
        setGpsAccuracyInfo()

        // One Date instance feeds all four labels, so each radio button previews the same moment
        // in its own pattern.
        val date = Date()
        dateMonthFirstRadioButton.text =
            DateTimeUtils.format(date, DateFormat.MM_DD_YY.value)
        dateDayFirstRadioButton.text =
            DateTimeUtils.format(date, DateFormat.DD_MM_YY.value)
        timeFormatAllRadioButton.text =
            DateTimeUtils.format(date, TimeFormat.HH_MM_SS.value)
        timeFormatHalfRadioButton.text =
            DateTimeUtils.format(date, TimeFormat.HH_MM_A.value)
    }

    private fun setGpsAccuracyInfo() {
        // Reads the unit through a new PreferenceManager under its key rather than the view model
        // getter, passing the default unit as fallback; the !! throws if getValueForKey yields
        // null. A unit matched by no branch below leaves the previous text in place.
        val unitValue = PreferenceManager(this)
            .getValueForKey("user.pref.measure.units", MeasurementUnitType.DEFAULT.value)
        when (MeasurementUnitType.fromString(unitValue!!)) {
            MeasurementUnitType.FOOT ->
                gpsAccuracyInfoTextView.text =
                    String.format(
                        Locale.US, "+/- %.1fFEET",
                        LengthConverter.meterToFeet(settingsViewModel.getPreferenceGpsAccuracy())
                    )
            // If meterToFeet gives 6000 the label is printed in miles via meterToMile, while
            // exactly 5280 stays in feet because the test is strictly greater. Locale.US keeps the
            // decimal separator a dot whatever the device locale, and %.1f rounds to one decimal.
            MeasurementUnitType.FOOT_MILE ->
                gpsAccuracyInfoTextView.text =
                    // Show miles once the accuracy exceeds one mile (5280 feet)
                    if (LengthConverter.meterToFeet(settingsViewModel.getPreferenceGpsAccuracy()) > 5280.0) {
                        String.format(
                            Locale.US, "+/- %.1fMILE",
                            LengthConverter.meterToMile(settingsViewModel.getPreferenceGpsAccuracy())
                        )
                    } else {
                        String.format(
                            Locale.US, "+/- %.1fFEET",
                            LengthConverter.meterToFeet(settingsViewModel.getPreferenceGpsAccuracy())
                        )
                    }
            // NMI and METRIC both print the stored accuracy value as is with the M suffix, without
            // passing it through LengthConverter.
            MeasurementUnitType.NMI ->
                gpsAccuracyInfoTextView.text =
                    String.format(Locale.US, "+/- %.1fM", settingsViewModel.getPreferenceGpsAccuracy())
            MeasurementUnitType.METRIC ->
                gpsAccuracyInfoTextView.text =
                    String.format(Locale.US, "+/- %.1fM", settingsViewModel.getPreferenceGpsAccuracy())
            else -> {
            }
        }
    }

    private fun findViews() {
        settingsToolbar = findViewById(R.id.settings_toolbar)
        gpsAccuracyInfoTextView = findViewById(R.id.gps_accuracy_info_txt)
        displayCoordinatesLayout = findViewById(R.id.display_coords_layout)
        displayCoordinatesTextView = findViewById(R.id.display_coords_layout_txt2)
        measurementUnitsLayout = findViewById(R.id.measure_units_layout)
        measurementUnitsTextView = findViewById(R.id.measure_units_layout_txt2)
        pinCheckBox = findViewById(R.id.check_box_pin)
        dotCheckBox = findViewById(R.id.check_box_dot)
        mapCompassCheckBox = findViewById(R.id.check_box_map_compass)
        pinDotColorRadioGroup = findViewById(R.id.rg_pin_dot_color)
        areaColorRadioGroup = findViewById(R.id.rg_area_color)
        dateFormatRadioGroup = findViewById(R.id.rg_date_format)
        timeFormatRadioGroup = findViewById(R.id.rg_time_format)
        keepScreenOnCheckBox = findViewById(R.id.check_box_keep_screen)
        dateMonthFirstRadioButton = findViewById(R.id.rb_date_month_first)
        dateDayFirstRadioButton = findViewById(R.id.rb_date_day_first)
        timeFormatAllRadioButton = findViewById(R.id.rb_time_format_all)
        timeFormatHalfRadioButton = findViewById(R.id.rb_time_format_half)
    }

    private fun setListeners() {
        // The coordinate picker receives the stored current latitude and longitude as doubles plus
        // the current format; the !! throws if no format is stored.
        displayCoordinatesLayout.setOnClickListener {
            getCheckedCoordinateType.launch(
                CoordinateFormatTypeItem(
                    settingsViewModel.getPreferenceCurrentLocationLatitude().toDouble(),
                    settingsViewModel.getPreferenceCurrentLocationLongitude().toDouble(),
                    settingsViewModel.getPreferenceCoordinateFormatType()!!
                )
            )
        }

        measurementUnitsLayout.setOnClickListener {
            getCheckedMeasurementType.launch(settingsViewModel.getPreferenceMeasurementUnitType()!!)
        }

        mapCompassCheckBox.setOnCheckedChangeListener { _, isChecked ->
            settingsViewModel.setPreferenceMapCompass(isChecked)
        }

        // Only a checked state is stored and unchecking writes nothing; the two boxes are set
        // against each other only by the preferencePinDotTypeLiveData observer, which derives both
        // from one MarkerType.
        pinCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                settingsViewModel.setPreferencePinDotType(MarkerType.PIN)
            }
        }

        dotCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                settingsViewModel.setPreferencePinDotType(MarkerType.DOT)
            }
        }

        // Ids not listed here, including -1 when a group is cleared, store nothing.
        pinDotColorRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_dot_blue -> settingsViewModel.setPreferencePinDotColor(Color.BLUE.value)
                R.id.rb_dot_green -> settingsViewModel.setPreferencePinDotColor(Color.GREEN.value)
                R.id.rb_dot_red -> settingsViewModel.setPreferencePinDotColor(Color.RED.value)
            }
        }

        areaColorRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_area_blue -> settingsViewModel.setPreferenceAreaColor(Color.BLUE.value)
                R.id.rb_area_green -> settingsViewModel.setPreferenceAreaColor(Color.GREEN.value)
                R.id.rb_area_red -> settingsViewModel.setPreferenceAreaColor(Color.RED.value)
            }
        }

        keepScreenOnCheckBox.setOnCheckedChangeListener { _, isChecked ->
            settingsViewModel.setPreferenceKeepScreenOn(isChecked)
        }

        // The date and time groups store the enum itself, whereas the color groups store
        // Color.value.
        dateFormatRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_date_day_first ->
                    settingsViewModel.setPreferenceDateFormat(DateFormat.DD_MM_YY)
                R.id.rb_date_month_first ->
                    settingsViewModel.setPreferenceDateFormat(DateFormat.MM_DD_YY)
            }
        }

        timeFormatRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_time_format_all ->
                    settingsViewModel.setPreferenceTimeFormat(TimeFormat.HH_MM_SS)
                R.id.rb_time_format_half ->
                    settingsViewModel.setPreferenceTimeFormat(TimeFormat.HH_MM_A)
            }
        }
    }

    private fun observeData() {
        // Each handler acts only on a non-null result of getContentIfNotHandled, so an event for
        // which it returns null changes no view.
        settingsViewModel.preferenceMapCompassLiveData.observe(this) { event: Event ->
            event.getContentIfNotHandled<Boolean>()?.let { mapCompassCheckBox.isChecked = it }
        }
        settingsViewModel.preferencePinDotTypeLiveData.observe(this) { event: Event ->
            event.getContentIfNotHandled<MarkerType?>()?.let {
                // Both boxes come from one MarkerType, so exactly one ends up checked; setting
                // them fires the checkbox listeners, and only the box set to true writes the type
                // back.
                dotCheckBox.isChecked = !it.isPin()
                pinCheckBox.isChecked = it.isPin()
            }
        }
        settingsViewModel.preferenceKeepScreenOnLiveData.observe(this) { event: Event ->
            event.getContentIfNotHandled<Boolean>()?.let { keepScreenOnCheckBox.isChecked = it }
            // Runs outside the let, so the window flag is re-applied on every emission even when
            // the event content is skipped, and it reads the value from the view model getter
            // rather than from the event.
            updateScreenTimeOut()
        }
        settingsViewModel.preferenceDateFormatLiveData.observe(this) { event: Event ->
            event.getContentIfNotHandled<DateFormat>()?.let {
                // check fires the dateFormatRadioGroup listener, which stores the same format
                // again; the time group below behaves the same way.
                dateFormatRadioGroup.check(it.toId())
            }
        }
        settingsViewModel.preferenceTimeFormatLiveData.observe(this) { event: Event ->
            event.getContentIfNotHandled<TimeFormat>()?.let {
                timeFormatRadioGroup.check(it.toId())
            }
        }
    }

    /**
     * This runs after onCreate and again on every return to this screen. On first launch the text
     * is built twice. A unit picked in the units screen is stored by getCheckedMeasurementType,
     * which runs after onStart and rebuilds the accuracy text itself.
     */
    override fun onStart() {
        super.onStart()
        setGpsAccuracyInfo()
    }

    /**
     * FLAG_KEEP_SCREEN_ON affects only this activity's window, keeping the display awake while it
     * is visible. Any exception in the try leaves the flags as they were.
     */
    private fun updateScreenTimeOut() {
        try {
            if (settingsViewModel.getPreferenceKeepScreenOn()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (ex: Exception) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up arrow to back handling so it closes this screen like the back key;
        // returning true reports the navigation as handled.
        onBackPressed()
        return true
    }
}
