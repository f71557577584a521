package com.normerex.tacticalnavigation.heart_rate_monitor

import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.normerex.tacticalnavigation.Application
import com.normerex.tacticalnavigation.databinding.HeartRateMonitorActivityMainBinding

class HeartRateMonitorMainActivity : AppCompatActivity() {

    private var isBackClicked: Boolean = false
    private val handlerBackClick = Handler()
    private val runnableBackClick = Runnable { isBackClicked = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = HeartRateMonitorActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * Exit needs a double press at the root, where the nav host's back stack is empty. The
     * first BACK only shows a toast, and a second one within 2000 ms finishes the activity.
     */
    override fun onBackPressed() {
        try {
            if ((supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.backStackEntryCount ?: 0) < 1) {
                if (!isBackClicked) {
                    isBackClicked = true
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT)
                        .show()
                    // Clears the flag after 2 s, so a later single press warns again instead of
                    // exiting.
                    handlerBackClick.postDelayed(runnableBackClick, 2000)
                } else {
                    finish()
                }
            } else {
                super.onBackPressed()
            }
        } catch (ex: Exception) {
            Application.firebaseCrashlytics.recordException(ex)
        }
    }
}
