/*
 * Asks the user for a screenshot name in an alert dialog built from a custom layout. OK reads the
 * text field, hands it to the callback and closes the dialog. Cancel closes it without calling the
 * callback.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AppCompatDialogFragment

import com.normerex.tacticalnavigation.R

class ScreenshotNameDialog : AppCompatDialogFragment() {

    /**
     * Set by the host before showing the dialog. If it is null, OK still closes the dialog but the
     * name goes nowhere.
     */
    var callback: ScreenshotNameCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(
            R.layout.not_cam_pro_dialog_screenshot_name,
            null
        )

        val insertPoint = view.findViewById<EditText>(R.id.editText)

        view.findViewById<ViewGroup>(R.id.cancelBtn).setOnClickListener {
            dismiss()
        }
        view.findViewById<ViewGroup>(R.id.okBtn).setOnClickListener {
            // The text is read at the moment of the click and passed on unchanged, so it can be
            // empty and is not trimmed.
            val name = insertPoint.text.toString()
            callback?.screenShotName(name)
            dismiss()
        }

        builder.setView(view)
            .setCancelable(false)

        return builder.create()
    }


    interface ScreenshotNameCallback {
        fun screenShotName(name: String)
    }
}
