/*
 * Launches MeasureMapMeasurementUnitsActivity with an optional unit string and returns the string
 * the activity sends back, using one extra key in both directions.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapMeasurementUnitsActivity

@Suppress("Deprecation", "UNUSED_PARAMETER")
class OpenMeasurementUnitsActivityContract :
    ActivityResultContract<String?, String?>() {

    companion object {
        const val OPEN_MEASUREMENT_UNITS_ACTIVITY = "open.measurement.units.activity"
    }

    override fun createIntent(context: Context, input: String?): Intent {
        return Intent(context, MeasureMapMeasurementUnitsActivity::class.java)
            .putExtra(OPEN_MEASUREMENT_UNITS_ACTIVITY, input)
    }

    /**
     * A null intent or any code other than RESULT_OK yields null. Otherwise the string is returned
     * as is, with no check that it names a unit. Passing unknown text to
     * MeasurementUnitType.fromString would give FOOT_MILE.
     */
    final override fun parseResult(resultCode: Int, intent: Intent?): String? {
        return if (intent == null) {
            null
        } else if (resultCode != Activity.RESULT_OK) {
            null
        } else {
            intent.getStringExtra(OPEN_MEASUREMENT_UNITS_ACTIVITY)
        }
    }
}
