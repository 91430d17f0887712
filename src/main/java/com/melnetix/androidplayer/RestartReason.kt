/*
 * Works out why the app process started by comparing the current boot count and build version code
 * with values saved by a previous session in shared preferences, along with flags set during that
 * session. init must run first: it computes this session's RestartType, then rewrites the
 * preferences for the next start.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit

object RestartReason {

    private lateinit var preferences: SharedPreferences
    private var initialized = false

    private var sessionRestartType: RestartType? = null
    private var bootCount: Int = -1

    fun init(context: Context) {
        initialized = true
        preferences = context.getSharedPreferences("restart_reason", Context.MODE_PRIVATE)
        bootCount = context.getBootCount()
        // Must run before reinitializePreferencesFile, because that step clears the stored flags
        // this reads.
        sessionRestartType =
            determineRestartType(preferences, bootCount)
        reinitializePreferencesFile(preferences, bootCount)
    }

    fun getRestartType(): RestartType {
        // Throws if init has not run, since the value is set only there or by
        // setRestartTypeForSession.
        return sessionRestartType!!
    }

    fun flagAppUpdate() {
        preferences.edit {
            putBoolean("app_update", true)
        }
    }

    fun clearAppUpdate() {
        preferences.edit {
            remove("app_update")
        }
    }

    fun flagCleanShutdown() {
        preferences.edit {
            putBoolean("clean_shutdown", true)
        }
    }

    fun clearCleanShutdown() {
        preferences.edit {
            remove("clean_shutdown")
        }
    }

    fun setRestartTypeForSession(value: RestartType) {
        sessionRestartType = value
    }

    private fun determineRestartType(
        preferences: SharedPreferences,
        bootCount: Int,
    ): RestartType {
        val isFirstStart = preferences.getBoolean("first_start", true)
        val lastBootCount = preferences.getInt("last_boot_count", 0)
        val savedVersionCode = preferences.getInt("last_version_code", 0)

        val isAppUpdate = preferences.getBoolean("app_update", false)
        val isCleanShutdown = preferences.getBoolean("clean_shutdown", false)

        // 126 is the version code of this build
        val isVersionChanged =
            savedVersionCode > 0 && 126 != savedVersionCode
        val isDeviceReboot = bootCount != lastBootCount
        // The order of branches sets precedence: a reboot beats an update flag, so a saved boot
        // count of 5 and a current count of 6 give DEVICE_BOOT even with app_update set; with no
        // flag at all, the restart counts as KILLED.
        return when {
            isFirstStart -> RestartType.FIRST_START
            isDeviceReboot -> RestartType.DEVICE_BOOT
            isAppUpdate -> RestartType.APP_UPDATE
            isVersionChanged -> RestartType.APP_UPDATE
            isCleanShutdown -> RestartType.NORMAL
            else -> RestartType.KILLED
        }
    }

    private fun reinitializePreferencesFile(
        preference: SharedPreferences,
        bootCount: Int,
    ) {
        val isAppUpdate = preferences.getBoolean("app_update", false)
        val editor = preference.edit()
        // Clearing drops clean_shutdown, so each session must flag it again; only app_update is
        // carried over.
        editor.clear()
        editor.putBoolean("first_start", false)
        editor.putInt("last_boot_count", bootCount)
        editor.putInt("last_version_code", 126)
        if (isAppUpdate) {
            editor.putBoolean("app_update", true)
        }
        editor.apply()
    }

}

fun Context.getBootCount(): Int {
    // Below API N this returns -1, which is then stored, so a reboot is never detected there.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT)
    } else -1
}
