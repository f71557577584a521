/*
 * Requests a set of runtime permissions, then runs the success callback only if every one is
 * granted and onDenied otherwise. The launcher is registered at construction, so instances must be
 * created before the activity starts. runWithPermission stores the callback before launching the
 * request.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

class PermissionUtils(
    private val activity: FragmentActivity?, private val permissions: Array<String>,
    val onDenied: () -> Unit = { }
) {

    private var onGranted: () -> Unit = {}

    // With a null activity this stays null, and runWithPermission then calls neither callback.
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>>? =
        activity?.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { isGranted: Map<String, Boolean> ->
            if (isGranted.all { it.value }) {
                onGranted()
            } else {
                onDenied()
            }
        }

    fun runWithPermission(onGranted: () -> Unit) {
        // Launch this callback onGranted
        this.onGranted = onGranted
        // Launch the permission requests
        requestPermissionLauncher?.launch(permissions)
    }
}
