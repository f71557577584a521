/*
 * Shows a start screen for 1.5 seconds, then opens NetCellMainActivity and finishes itself. The
 * delayed launch is scheduled in onStart and cancelled in onStop. Leaving the screen early
 * therefore stops the hand-off, and coming back restarts the full wait.
 */
package com.normerex.tacticalnavigation.net_cell.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NetCellStartActivity : AppCompatActivity() {

    /**
     * Holds the pending delayed launch; it is null when none is scheduled.
     */
    private var startJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.net_cell_activity_start)
        // Window.setNavigationBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        }
    }

    override fun onStart() {
        super.onStart()
        // GlobalScope is not tied to this activity's lifecycle, so this job has to be cancelled by
        // hand in onStop.
        startJob = GlobalScope.launch {
            delay(1500)
            startActivity(Intent(this@NetCellStartActivity,
                NetCellMainActivity::class.java))
            finish()
        }
    }

    override fun onStop() {
        startJob?.cancel()
        startJob = null
        super.onStop()
    }

    override fun onBackPressed() {
        // Back is ignored while the start screen is shown
    }
}
