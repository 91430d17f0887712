/*
 * Controls the power button through Samsung Knox. setPowerButtonDisabled stores the requested
 * state in a file-level field and launches a main-dispatcher coroutine. That coroutine checks Knox
 * support, activates the license from a string resource when the Knox kiosk permission is missing,
 * waits for the license status broadcast, and then applies the stored state to the power key. The
 * field is read only when the coroutine runs, so when calls overlap the latest request wins.
 */
package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Null until the first request. While it is null, updatePowerButtonState does nothing.
 */
private var powerButtonDisabled: Boolean? = null

fun setPowerButtonDisabled(context: Context, disabled: Boolean) {
    powerButtonDisabled = disabled
    GlobalScope.launch(Dispatchers.Main.immediate) {
        if (setupKnox(context)) {
            updatePowerButtonState(context)
        }
    }
}

/**
 * A granted Knox kiosk permission counts as already activated, so no license request is sent.
 */
private suspend fun setupKnox(context: Context) : Boolean {
    if (!isKnoxSupported()) return false
    return if (!isKnoxActivated(context)) {
        activateKnoxLicense(context, context.getString(R.string.knox_license_key))
    } else true
}

private fun isKnoxSupported(): Boolean =
    try {
        // A result of -1, or any exception, means Knox is unsupported.
        EnterpriseDeviceManager.getAPILevel() != -1
    } catch (e: Exception) { false }

private fun isKnoxActivated(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context,
        "com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED

/**
 * Suspends until the license status broadcast arrives. The receiver unregisters itself before
 * resuming, and a missing error extra becomes -1, which counts as a failure.
 */
private suspend fun activateKnoxLicense(context: Context, licenseKey: String) = suspendCoroutine { cont ->
    val activateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action ==
                "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") {
                val errorCode = intent.getIntExtra(
                    "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1)
                context.unregisterReceiver(this)
                cont.resume(errorCode)
            }
        }
    }

    context.registerReceiver(activateReceiver,
        IntentFilter("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"))

    KnoxEnterpriseLicenseManager.getInstance(context)
        .activateLicense(licenseKey)
}.let {
    // 0 means no error
    val success = it == 0
    if (success)
        AppLog.info("Knox License Activated")
    else AppLog.warn("Knox License Activation Failed ($it)")
    success
}

private fun updatePowerButtonState(context: Context) {
    val disabled = powerButtonDisabled ?: return
    EnterpriseDeviceManager.getInstance(context)
        .kioskMode
        .allowHardwareKeys(listOf(KeyEvent.KEYCODE_POWER), !disabled)
}
