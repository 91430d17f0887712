package com.melnetix.androidplayer

import android.content.Context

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
