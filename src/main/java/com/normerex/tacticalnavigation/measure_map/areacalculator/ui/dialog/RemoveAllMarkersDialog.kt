/*
 * Shows a modal confirmation before all markers are cleared. The host, found when attached,
 * receives onRemoveAllMarkers only when the yes button is pressed. The no button closes the dialog
 * without any callback, and back presses and outside taps are disabled.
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

class RemoveAllMarkersDialog : DialogFragment() {
    lateinit var listener: Listener
    lateinit var removeMarkersYes: TextView
    lateinit var removeMarkersNo: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes priority over the activity. The cast throws ClassCastException
        // if the host does not implement Listener.
        listener = (if (parentFragment != null) parentFragment else activity) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.measure_map_dialog_remove_all)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<TextView>(R.id.dialog_remove_all_markers_yes)
            .setOnClickListener {
                // The host is notified before dismiss, so the removal starts while the dialog is
                // still shown.
                listener.onRemoveAllMarkers()
                dismiss()
            }
        dialog.findViewById<TextView>(R.id.dialog_remove_all_markers_no)
            .setOnClickListener {
                dismiss()
            }

        return dialog
    }

    /**
     * There is no callback for the no button, so the host only hears about a confirmed removal.
     */
    interface Listener {
        fun onRemoveAllMarkers()
    }

    companion object {
        fun newInstance(): RemoveAllMarkersDialog {
            return RemoveAllMarkersDialog()
        }
    }
}
