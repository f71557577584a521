/*
 * Hosts MeasureMapFragment as the only screen and acts as its listener, so a denied location
 * permission shows a snackbar whose ALLOW action opens the app's system settings. On creation it
 * applies the keep-screen-on preference from SettingsViewModel to the window. BACK is handled
 * here: with one or no back stack entries, the first press only sets a flag and starts a timer,
 * and a second press while the flag is set finishes the activity.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.openAppSystemSettings
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.showSnackbar
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment.MeasureMapFragment
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.SettingsViewModel
import com.google.android.material.snackbar.Snackbar

class MeasureMapMainActivity : AppCompatActivity(), MeasureMapFragment.Listener {

    private lateinit var root: View
    private val settingsViewModel: SettingsViewModel by viewModels()
    private var isBackClicked = false
    /**
     * Bound to the looper of the thread that creates the activity; the runnable clears the flag,
     * so a press after two seconds counts as a first press again.
     */
    private val handlerBackClick = Handler()
    private val runnableBackClick = Runnable { isBackClicked = false }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measure_map_activity_main)
        root = findViewById(R.id.root)

        val measureMapFragment = MeasureMapFragment.newInstance().apply {
            setListener(this@MeasureMapMainActivity)
        }
        // This transaction adds no back stack entry, so it does not raise backStackEntryCount for
        // the exit check in onBackPressed.
        supportFragmentManager.beginTransaction().replace(R.id.container, measureMapFragment)
            .commit()
        updateScreenTimeOut()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onLocationPermissionDenied() {
        root.showSnackbar(
            "Permission is required",
            Snackbar.LENGTH_LONG,
            "ALLOW"
        ) { this.openAppSystemSettings() }
    }

    private fun updateScreenTimeOut() {
        // Any exception from the preference read or the window call is swallowed, and the window
        // flags stay as they were.
        try {
            if (settingsViewModel.getPreferenceKeepScreenOn()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (e: Exception) {
        }
    }

    // On the last screen, a second BACK within two seconds closes the activity.
    override fun onBackPressed() {

        if (supportFragmentManager.backStackEntryCount <= 1) {
            if (!isBackClicked) {
                isBackClicked = true
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
                // The flag is set before the delayed reset is posted, so any press within 2000 ms
                // finds it true and reaches finish.
                handlerBackClick.postDelayed(runnableBackClick, 2000L)
                return
            }
            finish()
        } else super.onBackPressed()
    }

}
