/*
 * Lets the user pick one measurement unit from a radio group and returns that choice to the
 * calling screen. The starting unit arrives as a string extra under
 * "open.measurement.units.activity". MeasurementUnitType.fromString parses it, and its radio
 * button is checked. Each later check change overwrites selectedMeasurementUnit. Leaving by the
 * back button or the toolbar up arrow puts the unit's value string under the same key and sets
 * RESULT_OK.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType

class MeasureMapMeasurementUnitsActivity : AppCompatActivity() {
    lateinit var measurementUnitToolbar: Toolbar
    lateinit var measurementUnitRadioGroup: RadioGroup
    lateinit var footMileRadioButton: RadioButton
    lateinit var footMileAcrRadioButton: RadioButton
    lateinit var footRadioButton: RadioButton
    lateinit var metricRadioButton: RadioButton
    lateinit var yardRadioButton: RadioButton
    lateinit var nmiRadioButton: RadioButton

    /**
     * Stays DEFAULT when the launching intent carries no unit extra.
     */
    var selectedMeasurementUnit = MeasurementUnitType.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measure_map_activity_measurement_units)
        // findViews must run first, because the later steps read the lateinit views and would
        // throw if they were still unset.
        findViews()
        setToolbar()
        // initFields checks a button before setListeners attaches the listener, so that first
        // check does not pass through the listener; selectedMeasurementUnit is already set by
        // then.
        initFields()
        setListeners()
    }

    private fun setToolbar() {
        setSupportActionBar(measurementUnitToolbar)
        supportActionBar?.apply {
            title = "MEASUREMENT UNITS"
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun initFields() {
        intent.getStringExtra("open.measurement.units.activity")?.let { measurementUnit->
            selectedMeasurementUnit = MeasurementUnitType.fromString(measurementUnit)
        }
        // The button to check is the one whose id comes from the selected type's toId(), so that
        // id has to match one of the group's buttons.
        measurementUnitRadioGroup.check(selectedMeasurementUnit.toId())
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The result reuses the launch key, so the caller reads the chosen unit back under the
        // same name it sent it with.
        intent.putExtra("open.measurement.units.activity" , selectedMeasurementUnit.value)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routing the up arrow through onBackPressed makes it return the same RESULT_OK result as
        // the back button.
        onBackPressed()
        return true;
    }

    private fun findViews() {
        measurementUnitToolbar =  findViewById(R.id.measurement_unit_toolbar)
        measurementUnitRadioGroup = findViewById(R.id.rg_measurement_units)
        footMileRadioButton = findViewById(R.id.rb_foot_mile)
        footMileAcrRadioButton = findViewById(R.id.rb_foot_mile_acre)
        footRadioButton = findViewById(R.id.rb_foot)
        metricRadioButton = findViewById(R.id.rb_metric)
        yardRadioButton = findViewById(R.id.rb_yard)
        nmiRadioButton = findViewById(R.id.rb_nmi)
    }

    private fun setListeners() {
        measurementUnitRadioGroup.setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.rb_nmi -> {selectedMeasurementUnit = MeasurementUnitType.NMI}
                R.id.rb_yard -> {selectedMeasurementUnit = MeasurementUnitType.YARD}
                R.id.rb_foot -> {selectedMeasurementUnit = MeasurementUnitType.FOOT}
                R.id.rb_foot_mile -> {selectedMeasurementUnit = MeasurementUnitType.FOOT_MILE}
                R.id.rb_foot_mile_acre -> {selectedMeasurementUnit = MeasurementUnitType.FOOT_MILE_ACRE}
                R.id.rb_metric -> {selectedMeasurementUnit = MeasurementUnitType.METRIC}
            }
        }
    }
}
