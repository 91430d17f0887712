@file:JvmName("ClockManagerKt")

package com.melnetix.androidplayer

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Interval between forced refresh attempts in clockRefreshLoop.
 */
internal const val FORCED_NTP_REFRESH_PERIOD: Long = 30_000 // ms

/**
 * Toggling AUTO_TIME off then on is what prompts the system to fetch network time again; failures
 * are logged, never thrown, so the loop keeps going.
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
