/*
 * Decides at startup whether the system clock looks set by comparing the current time with a fixed
 * threshold, and if it does not, waits for the clock to change. init starts a ClockChangeListener
 * whose callback is onClockChange. On device-owner installs it also launches a coroutine that
 * toggles the global automatic-time setting every 30 seconds. onClockChange marks the time
 * available, then stops the listener and cancels that coroutine.
 */
package com.melnetix.androidplayer

import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings

object ClockManager {

    /**
     * Set only by init and onClockChange; callers read it to know whether wall-clock time can be
     * used.
     */
    var isTimeAvailable: Boolean = false
        private set

    private var clockChangeListener: ClockChangeListener? = null
    private var clockRefreshJob: Job? = null

    /**
     * When the clock already looks plausible, nothing is started. Otherwise the refresh loop runs
     * only if isDeviceOwner holds; without it, only the listener waits and a warning is logged.
     */
    fun init(context: Context) {
        isTimeAvailable = currentTimeSeemsCorrect()
        if (!isTimeAvailable) {
            startClockChangeListener(context)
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
        // The job is stored so onClockChange can cancel the otherwise endless loop.
        clockRefreshJob = MainScope().launch {
            clockRefreshLoop(context)
        }
    }

    private suspend fun clockRefreshLoop(context: Context) {
        while(true) {
            AppLog.warn("Current time seems incorrect, forcing NTP refresh...")
            forceNtpRefresh(context)
            // delay is where cancellation takes effect, so a cancel from onClockChange ends the
            // loop here.
            delay(FORCED_NTP_REFRESH_PERIOD)
        }
    }

    private fun onClockChange() {
        AppLog.info("Current time updated")
        isTimeAvailable = true

        // Both references are cleared after stopping, so nothing keeps running once the clock is
        // accepted.
        clockChangeListener?.stop()
        clockRefreshJob?.cancel()
        clockChangeListener = null
        clockRefreshJob = null
    }
}

internal const val FORCED_NTP_REFRESH_PERIOD: Long = 30_000 // ms

/**
 * Writes "0" then "1" to AUTO_TIME through the device-admin component. Failures, such as a
 * SecurityException when the app is not device owner, are logged and not rethrown, so the refresh
 * loop keeps going.
 */
internal fun forceNtpRefresh(context: Context) {
    try {
        val adminComponentName = ComponentName(context, AdminReceiver::class.java)
        val dpm = context.getDevicePolicyManager()
        // Disable and re-enable the auto_time
        dpm.setGlobalSetting(adminComponentName, Settings.Global.AUTO_TIME, "0")
        dpm.setGlobalSetting(adminComponentName, Settings.Global.AUTO_TIME, "1")
    } catch (ex: Exception) {
        AppLog.error("Cannot force NTP refresh: $ex")
    }
}
