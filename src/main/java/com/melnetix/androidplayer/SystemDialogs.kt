package com.melnetix.androidplayer

import android.content.Context
import android.content.Intent

/**
 * Asks the system to close its dialogs (notification shade, recent apps, power menu), so that the
 * restarted app is not hidden behind them.
 *
 * From Android 12 the system refuses this broadcast from most apps with a SecurityException; that
 * is only logged, so a restart going on after this call is not stopped by it.
 */
fun closeSystemDialogs(context: Context) {
    try {
        // The action is deprecated, and this suppression only silences that warning. The broadcast
        // is still sent on every release.
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    } catch (e: SecurityException) {
        AppLog.warn("Cannot close system dialogs: $e")
    }
}
