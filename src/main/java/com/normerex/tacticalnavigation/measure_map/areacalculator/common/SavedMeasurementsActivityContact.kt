/*
 * Opens MeasureMapSavedMeasurementsActivity with no input. It turns the reply into a
 * SelectedPathResult holding an item id and whether the item was chosen for editing, export or
 * plain selection.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapSavedMeasurementsActivity

class SavedMeasurementsActivityContact : ActivityResultContract<Unit, SelectedPathResult?>() {

    companion object {
        const val SELECTED_ITEM_ID = "selected.item.id"
        const val SELECTED_IS_EDIT = "selected.is.edit"
        const val SELECTED_EXPORT = "selected.export"
    }

    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(context, MeasureMapSavedMeasurementsActivity::class.java)
    }

    final override fun parseResult(resultCode: Int, intent: Intent?): SelectedPathResult? {
        return if (intent == null) {
            null
        } else if (resultCode != Activity.RESULT_OK) {
            null
        } else {
            // A missing id arrives as -1, not null, even though SelectedPathResult accepts null.
            val itemId = intent.getLongExtra(SELECTED_ITEM_ID, -1)
            val isEdit = intent.getBooleanExtra(SELECTED_IS_EDIT, false)
            val isExport = intent.getBooleanExtra(SELECTED_EXPORT, false)
            // Edit takes priority over export: with both flags true the result is Edited, and with
            // neither it is Selected. For example, id 7 with only SELECTED_EXPORT true gives
            // Export(7).
            if (isEdit) SelectedPathResult.Edited(itemId) else if (isExport) SelectedPathResult.Export(
                itemId
            ) else SelectedPathResult.Selected(itemId)
        }
    }

    /**
     * Returning null gives no immediate result, so the activity is always launched.
     */
    override fun getSynchronousResult(
        context: Context,
        input: Unit
    ): SynchronousResult<SelectedPathResult?>? {
        return null
    }
}
