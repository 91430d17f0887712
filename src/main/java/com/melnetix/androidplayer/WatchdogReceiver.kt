package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives BOOT_COMPLETED while the watchdog is on (startWatchdog enables it, stopWatchdog disables
 * it) and starts the watchdog again after a reboot. The watchdog then restarts the app when no
 * heartbeat arrives.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.info("Device booted: starting watchdog")
        // startWatchdog also enables this receiver again. That changes nothing, because the
        // receiver is already enabled when it runs.
        startWatchdog(context)
    }
}
