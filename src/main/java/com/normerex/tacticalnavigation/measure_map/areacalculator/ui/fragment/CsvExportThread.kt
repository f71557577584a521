package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import java.io.FileWriter

/**
 * Writes a header line, then one "lat,lng" row per point, for example "51.5,-0.12", on a
 * background thread. If the write succeeded the file is then shared from the main thread;
 * otherwise an "Export failed" toast is shown.
 */
class CsvExportThread(
    private val filename: String,
    private val latLngList: MutableList<LatLng>,
    private val handler: Handler,
    private val progDailog: ProgressDialog,
    private val thisRun: MeasureMapFragment
) : Thread() {

    override fun run() {
        var exported = false
        try {
            val writer = FileWriter(filename)
            try {
                writer.append("latitude, longitude")
                writer.append('\n')
                for (find in latLngList) {
                    writer.append(find.latitude.toString())
                    writer.append(',')
                    writer.append(find.longitude.toString())
                    writer.append('\n')
                }
            } finally {
                writer.close()
            }
            exported = true
        } catch (e: Exception) {
            // On write errors the dialog is still dismissed, but the file is not shared
        }
        // Reached whether or not the write failed, so the handler is signalled on every run.
        handler.sendEmptyMessage(0)
        progDailog.dismiss()

        // Sharing and the toast touch UI, so they are posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            if (exported) {
                thisRun.shareFile(
                    filename
                )
                Toast.makeText(thisRun.context, "Exported successfully", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(thisRun.context, "Export failed", Toast.LENGTH_SHORT).show()
            }
        }

    }
}
