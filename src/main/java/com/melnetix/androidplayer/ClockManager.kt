package com.melnetix.androidplayer

import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks whether the system clock can be trusted; once set true by a clock change it never goes
 * back to false.
 */
object ClockManager {

    var isTimeAvailable: Boolean = false
        private set

    private var clockChangeListener: ClockChangeListener? = null
    private var clockRefreshJob: Job? = null

    fun init(context: Context) {
        isTimeAvailable = currentTimeSeemsCorrect()
        // When the clock already looks right, no listener or refresh loop is started at all.
        if (!isTimeAvailable) {
            startClockChangeListener(context)
            // Only a device owner can toggle the global auto-time setting, so other installs just
            // log a warning and wait for the listener.
            if (isDeviceOwner(context)) {
                startClockRefresh(context)
            } else {
                AppLog.warn("Current time seems incorrect")
            }
        }
    }

    /**
     * Checks whether the current time is later than a fixed date in the past.
     */
    private fun currentTimeSeemsCorrect(): Boolean {
        return System.currentTimeMillis() >= 1728505424180
    }

    private fun startClockChangeListener(context: Context) {
        clockChangeListener = ClockChangeListener(context) { onClockChange() }
        clockChangeListener?.start()
    }

    private fun startClockRefresh(context: Context) {
        clockRefreshJob = MainScope().launch {
            clockRefreshLoop(context)
        }
    }

    /**
     * Runs until cancelled by onClockChange; each pass retries the refresh and then waits
     * FORCED_NTP_REFRESH_PERIOD, so 30 s between attempts.
     */
    private suspend fun clockRefreshLoop(context: Context) {
        while(true) {
            AppLog.warn("Current time seems incorrect, forcing NTP refresh...")
            forceNtpRefresh(context)
            delay(FORCED_NTP_REFRESH_PERIOD)
        }
    }

    /**
     * Any clock change is taken as proof the time is now valid; listener and loop are both torn
     * down so this runs once.
     */
    private fun onClockChange() {
        AppLog.info("Current time updated")
        isTimeAvailable = true

        clockChangeListener?.stop()
        clockRefreshJob?.cancel()
        clockChangeListener = null
        clockRefreshJob = null
    }
}
