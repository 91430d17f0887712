package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Display
import android.view.WindowManager

/**
 * Power control through the Android APIs of the device itself. Screen off and reboot need the app
 * to be device owner.
 */
class AndroidPowerControl(private val context: Context) : PowerControl {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Any display state other than STATE_OFF, doze included, counts as ON.
     */
    override suspend fun screenPower(): ScreenPower =
        if (windowManager.defaultDisplay.state == Display.STATE_OFF) ScreenPower.OFF else ScreenPower.ON

    /**
     * The 100 ms timeout releases the lock by itself, so it is never released here.
     */
    @Suppress("DEPRECATION")
    override fun screenOn() {
        // Same wake up as FireTvLowPowerInhibitor: ACQUIRE_CAUSES_WAKEUP turns the screen on and
        // ON_AFTER_RELEASE keeps it on after the short hold.
        powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE,
            "androidplayer:screenon"
        ).acquire(100)
    }

    /**
     * lockNow throws a SecurityException when the app's admin is not active; the failure is only
     * logged.
     */
    override fun screenOff() {
        // Locking turns the screen off; kiosk mode disables the keyguard, so screenOn shows the
        // player again.
        try {
            context.getDevicePolicyManager().lockNow()
        } catch (e: Exception) {
            AppLog.error("Cannot turn screen off: $e")
        }
    }

    /**
     * Brightness in percent of the system's 0..255 screen brightness.
     */
    override suspend fun getBrightness(): Int =
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255

    /**
     * Example: 50 % writes 50 * 255 / 100 = 127, which reads back as 127 * 100 / 255 = 49, so a
     * round trip can lose a percent. The level is written without clamping.
     */
    override suspend fun setBrightness(level: Int) {
        // Writing system settings needs the WRITE_SETTINGS grant; without it the level is only
        // logged as failed.
        try {
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, level * 255 / 100)
        } catch (e: Exception) {
            AppLog.error("Cannot set brightness: $e")
        }
    }

    /**
     * False means no reboot was requested; true means the request was handed to the device policy
     * manager.
     */
    override fun reboot(): Boolean {
        // DevicePolicyManager.reboot exists from API 24 and is allowed only for the device owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isDeviceOwner(context)) {
            return false
        }
        // The admin component must be this app's AdminReceiver, the one it was made device owner
        // with.
        context.getDevicePolicyManager().reboot(ComponentName(context, AdminReceiver::class.java))
        return true
    }
}
