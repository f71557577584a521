/*
 * Asks for a name for a path, in one of two modes chosen by the argument Bundle. In create mode it
 * suggests a Polygon or Polyline name stamped with the current time. In edit mode it prefills the
 * stored name. Save rejects a blank name with a toast; otherwise it calls onSavePath or onEditPath
 * on the host resolved in onAttach and then closes.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateTimeUtils
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations

import java.util.Date

class SavePathDialog : DialogFragment() {
    lateinit var listener: Listener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = (if (parentFragment != null) parentFragment else activity) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Nullable when no arguments were set, and only an explicit true selects edit mode, so
        // null and false both take the create branch.
        val isEdit = arguments?.getBoolean(ARG_IS_EDIT)

        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.measure_map_dialog_save_path)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Stretches the window to full screen width so the name field has room; the height still
        // follows the content.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val pathNameEditText = dialog.findViewById<EditText>(R.id.et_path_name)
        if (isEdit == true) {
            pathNameEditText.setText(arguments?.getString(ARG_NAME))
        } else {
            val isPolygonSum = arguments?.getBoolean(ARG_IS_POLYGON)
            // The !! throws if ARG_IS_POLYGON is missing, which is why create mode relies on
            // newInstance storing it. For example, isPolygon false gives "Polyline_" followed by
            // the current time formatted with the pattern below.
            var defaultPathName = StringBuilder((if (isPolygonSum!!) {
                "Polygon"
            } else {
                "Polyline"
            })).append("_${DateTimeUtils.format(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")}").toString()

            pathNameEditText.setText(defaultPathName)
        }

        dialog.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        dialog.findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // A name of only spaces, such as "   ", trims to empty and is rejected. An accepted
            // name is passed on as typed, untrimmed.
            if (TextUtils.isEmpty(pathNameEditText.text.trim())) {
                Toast.makeText(context, "Please enter name for this item", Toast.LENGTH_SHORT).show()
            } else {
                // Reads the same isEdit captured when the dialog was built, so the button follows
                // the mode chosen at creation.
                if (isEdit == true) {
                    listener.onEditPath(pathNameEditText.text.toString())
                } else {
                    listener.onSavePath(pathNameEditText.text.toString())
                }
                // Dismiss runs only after a valid name, so a rejected entry keeps the dialog open
                // for another try.
                dismiss()
            }
        }

        return dialog
    }

    interface Listener {
        fun onSavePath(name: String)
        fun onEditPath(name: String)
    }

    companion object {
        const val TAG = "SavePathDialog"
        private const val ARG_IS_POLYGON = "arg.is.polygon"
        private const val ARG_IS_EDIT = "arg.is.edit"
        private const val ARG_NAME = "arg.name"

        /**
         * Stores create-mode arguments, with the polygon flag that selects the default name
         * prefix.
         */
        fun newInstance(isPolygon: Boolean): SavePathDialog {
            return SavePathDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_EDIT, false)
                    putBoolean(ARG_IS_POLYGON, isPolygon)
                }
            }
        }

        /**
         * Copies only the current path name into the arguments, so the dialog never holds the
         * PathWithLocations itself.
         */
        fun newEditInstance(pathWithLocations: PathWithLocations): SavePathDialog {
            return SavePathDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_EDIT, true)
                    putString(ARG_NAME, pathWithLocations.path.name)
                }
            }
        }
    }
}
