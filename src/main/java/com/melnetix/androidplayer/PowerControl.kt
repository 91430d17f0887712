package com.melnetix.androidplayer

import android.content.Context

/**
 * Provides hardware and software specific power control actions
 */
interface PowerControl {
    /**
     * Determines screen power state
     */
    suspend fun screenPower(): ScreenPower

    /**
     * Turns screen on
     */
    fun screenOn()

    /**
     * Turns screen off
     */
    fun screenOff()

    /**
     * The valid brightness range depends on the implementation.
     */
    suspend fun getBrightness(): Int

    /**
     * The level should use the same scale that getBrightness returns.
     */
    suspend fun setBrightness(level: Int)

    /**
     * Reboots device
     *
     * @return rebooting possible
     */
    fun reboot(): Boolean
}

/**
 * Returns instance of PowerControl suitable to target hardware.
 */
fun getPowerControl(context: Context): PowerControl =
    when {
        // Checked in order, so the first detected vendor wins, and plain Android is the fallback.
        SonyProBraviaPowerControl.detect(context) ->
            SonyProBraviaPowerControl(context)

        PhilipsPowerControl.detect(context) ->
            PhilipsPowerControl(context)

        else ->
            AndroidPowerControl(context)
    }

/**
 * Scans every installed application, so each call queries the package manager again.
 */
internal fun isPackageInstalled(context: Context, packageName: String) =
    context.packageManager.getInstalledApplications(0)
        .any { it.packageName == packageName }
