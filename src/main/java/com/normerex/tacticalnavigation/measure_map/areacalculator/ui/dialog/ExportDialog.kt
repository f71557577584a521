/*
 * Shows a modal menu of export choices: CSV file, KML file, measurement screenshot, coordinates
 * list, and close. Every button calls its own Listener method and then dismisses the dialog, so
 * the host always learns which choice ended the dialog, including close. The host is found when
 * the dialog is attached.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.normerex.tacticalnavigation.R

class ExportDialog : DialogFragment() {
    lateinit var listener: Listener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Prefers the parent fragment over the activity as host. The cast throws
        // ClassCastException if the chosen host does not implement Listener.
        listener = (if (parentFragment != null) parentFragment else activity) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.measure_map_dialog_export)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps are disabled, so the dialog only closes through one of the
        // five buttons below.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<TextView>(R.id.button_export_csv_file)
            .setOnClickListener {
                // Each handler follows the same order: it notifies the listener first and then
                // dismisses.
                listener.onExportCSVFile()
                dismiss()
            }
        dialog.findViewById<TextView>(R.id.button_export_kml_file)
            .setOnClickListener {
                listener.onExportKMLFile()
                dismiss()
            }
        dialog.findViewById<TextView>(R.id.button_export_measurement_screenshot)
            .setOnClickListener {
                listener.onExportMeasurementScreenshot()
                dismiss()
            }
        dialog.findViewById<TextView>(R.id.button_export_coordinates_list)
            .setOnClickListener {
                listener.onExportCoordinatesList()
                dismiss()
            }

        dialog.findViewById<TextView>(R.id.text_view_export_close)
            .setOnClickListener {
                // Unlike the confirmation dialogs' no buttons, close also notifies the host, so it
                // can react to the menu being dismissed without an export.
                listener.onCloseExportDialog()
                dismiss()
            }

        return dialog
    }

    /**
     * A host must implement all five methods, one per button.
     */
    interface Listener {
        fun onExportCSVFile()
        fun onExportKMLFile()
        fun onExportMeasurementScreenshot()
        fun onExportCoordinatesList()
        fun onCloseExportDialog()
    }

    companion object {
        fun newInstance(): ExportDialog {
            return ExportDialog()
        }
    }
}
