/*
 * Offers two choices, adding a new entry or picking a saved one, in a title-less dialog. It
 * reports the tap to its host through Listener and then dismisses itself. The host is looked up in
 * onAttach, so it must implement Listener before the dialog is shown.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.normerex.tacticalnavigation.R

class ChooserDialog : DialogFragment() {
    interface Listener {
        fun onAddNewClicked()
        fun onFromSavedClicked()
    }

    lateinit var listener: Listener

    companion object {
        const val TAG = "ChooserDialog"

        fun newInstance(): ChooserDialog {
            return ChooserDialog()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence over the activity; if the chosen host does not
        // implement Listener, the cast throws ClassCastException.
        listener = (parentFragment ?: activity) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.measure_map_dialog_chooser)
            // The transparent window background lets the layout's own background show, and the
            // window spans the full width.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
                /* height = */ ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setCancelable(true)
            // Tapping outside or pressing back closes the dialog without calling the listener.
            setCanceledOnTouchOutside(true)

            (findViewById<View>(R.id.tv_add_new) as TextView).setOnClickListener {
                // The listener is called before dismiss, while the fragment is still attached.
                listener.onAddNewClicked()
                this@ChooserDialog.dismiss()
            }

            (findViewById<View>(R.id.tv_from_saved) as TextView).setOnClickListener {
                listener.onFromSavedClicked()
                this@ChooserDialog.dismiss()
            }
        }
    }
}
