package com.normerex.tacticalnavigation.common;

import android.os.CountDownTimer;

/**
 * A CountDownTimer whose onTick and onFinish do nothing until overridden, so subclasses can call
 * super. It must be made on a thread with a Looper; its callbacks then come on that thread.
 *
 * The schedulers keep one timer and start it only while paused is set, so a new timer counts as
 * paused until its owner starts it and clears the flag.
 */
public class AppTimer extends CountDownTimer {
    public boolean paused = true;

    /**
     * A millisInFuture of Long.MAX_VALUE runs practically forever: the stop time overflows when
     * added to the clock, and the time left overflows back to a large positive value.
     */
    public AppTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
