/*
 * Launches MeasureMapCoordinatesFormatTypesActivity with an optional CoordinateFormatTypeItem and
 * reads a string back. The same extra key carries the item in and the string out.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapCoordinatesFormatTypesActivity

class OpenCoordinatesFormatTypesActivityContract :
    ActivityResultContract<CoordinateFormatTypeItem?, String?>() {

    companion object {
        const val OPEN_COORDINATE_TYPE_ACTIVITY = "open.coordinate.type.activity"
    }

    /**
     * A null input is still put under the key, so the started activity must handle a missing item.
     */
    override fun createIntent(context: Context, input: CoordinateFormatTypeItem?): Intent {
        return Intent(context, MeasureMapCoordinatesFormatTypesActivity::class.java)
            .putExtra(
                OPEN_COORDINATE_TYPE_ACTIVITY,
                input
            )
    }

    /**
     * Returns null when there is no intent or the code is anything but RESULT_OK, such as
     * RESULT_CANCELED. Otherwise it returns the string under the shared key, which is null if the
     * activity never set it.
     */
    final override fun parseResult(resultCode: Int, intent: Intent?): String? {
        return if (intent == null) {
            null
        } else if (resultCode != Activity.RESULT_OK) {
            null
        } else {
            intent.getStringExtra(OPEN_COORDINATE_TYPE_ACTIVITY)
        }
    }
}
