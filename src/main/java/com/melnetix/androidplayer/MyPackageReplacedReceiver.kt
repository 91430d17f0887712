package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives MY_PACKAGE_REPLACED after an app update. It is enabled only while an update is pending
 * (prepareRestartAfterAppUpdate), so receiving it means the update has completed: the restart
 * preparations are undone, the observers are notified and the app is started again.
 */
class MyPackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This runs only after an update, because the receiver is enabled only while one is
        // pending.
        AppLog.info("App update completed")

        // Disables this receiver and gives the home activity back to the player.
        clearRestartAfterAppUpdate(context)

        // A copy, because observers remove themselves while being notified.
        for (observer in packageReplacedObservers.toList()) {
            observer.onPackageReplaced()
        }

        // The restart comes last, after the receiver is disabled and the observers have run.
        restartApp(context)
    }
}
