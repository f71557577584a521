/*
 * Shows a modal yes/no confirmation for leaving without saving. The host is resolved as Listener
 * when the dialog is attached. The yes button calls onContinueWithoutSave and then closes the
 * dialog, while the no button only closes it.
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

class DiscardChangesDialog : DialogFragment() {
    lateinit var listener: Listener
    lateinit var leaveYes: TextView
    lateinit var leaveNo: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Uses the parent fragment when there is one and falls back to the activity, so the host
        // that opened the dialog gets the callback. The cast throws ClassCastException if that
        // host does not implement Listener.
        listener = (if (parentFragment != null) parentFragment else activity) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.measure_map_dialog_discard_changes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Set on the fragment rather than on the Dialog, which the fragment then applies to the
        // returned dialog. Together with the next line, back presses and outside taps do not close
        // it, so the user must pick a button.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<TextView>(R.id.dialog_remove_all_markers_yes)
            .setOnClickListener {
                // The listener is called before dismiss, so the host acts while the dialog is
                // still attached.
                listener.onContinueWithoutSave()
                dismiss()
            }
        dialog.findViewById<TextView>(R.id.dialog_remove_all_markers_no)
            .setOnClickListener {
                dismiss()
            }

        return dialog
    }

    interface Listener {
        fun onContinueWithoutSave()
    }

    companion object {
        fun newInstance(): DiscardChangesDialog {
            return DiscardChangesDialog()
        }
    }
}
