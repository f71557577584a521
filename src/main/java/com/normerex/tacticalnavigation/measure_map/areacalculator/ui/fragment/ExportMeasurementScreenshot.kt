/*
 * Saves a map snapshot on the IO dispatcher, then shares the saved image URI on the main thread. A
 * null snapshot or a null saved URI skips sharing.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.exportMeasurementScreenshot(fragment: MeasureMapFragment, snapshot: Bitmap?) {
    val imageUri: Deferred<Uri?> = async(Dispatchers.IO) {
        if (snapshot != null) {
            fragment.saveImage(snapshot)
        } else {
            null
        }
    }
    val resultUri = imageUri.await()
    resultUri?.let {
        // Switches back to Main so the share call runs on the main thread.
        withContext(Dispatchers.Main) {
            fragment.shareImageUri(it)
        }
    }
}
