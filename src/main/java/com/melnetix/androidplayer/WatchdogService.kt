/*
 * A foreground service that holds a partial wake lock and relaunches the app when its heartbeats
 * stop. Each heartbeat reposts a single main-looper timeout of WATCHDOG_TIMEOUT. If the timeout
 * fires, the service kills the app's main process, closes system dialogs and relaunches the
 * launcher activity. It then rearms with the longer post-restart timeout. onCreate sets all of
 * this up and onDestroy undoes it.
 */
package com.melnetix.androidplayer

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

class WatchdogService: LifecycleService() {
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "Watchdog"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Timer callbacks run on the main looper, the same thread that delivers the heartbeat
     * receiver's broadcasts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var activityManager: ActivityManager
    private lateinit var wakeLock: PowerManager.WakeLock

    private val watchdogTimerRunnable = Runnable {
        onWatchdogTimerExpired()
    }

    private val heartbeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            resetWatchdogTimer()
        }
    }

    override fun onCreate() {
        super.onCreate()

        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        wakeLock = acquireWakeLock(this)

        // startWatchdog launches the service with startForegroundService, which requires
        // startForeground to be called promptly.
        showNotification()
        registerReceiver(heartbeatReceiver, IntentFilter("com.melnetix.androidplayer.actions.HEARTBEAT"))
        // The first timeout is armed before any heartbeat, so an app that never sends one is
        // restarted after WATCHDOG_TIMEOUT.
        resetWatchdogTimer()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(heartbeatReceiver)
        stopWatchdogTimer()
        // Releases the wake lock acquired in onCreate.
        wakeLock.release()
    }

    private fun resetWatchdogTimer() {
        // Removing before posting keeps at most one pending timeout, so each heartbeat moves the
        // deadline to 10000 ms after its arrival.
        handler.removeCallbacks(watchdogTimerRunnable)
        handler.postDelayed(watchdogTimerRunnable, WATCHDOG_TIMEOUT)
    }

    private fun stopWatchdogTimer() {
        handler.removeCallbacks(watchdogTimerRunnable)
    }

    private fun onWatchdogTimerExpired() {
        AppLog.error("Watchdog timer expired: restarting app")
        killMainProcess()
        closeSystemDialogs(this)
        restartApp(this)

        // The relaunched app has 30000 ms to send a heartbeat, which brings back the normal
        // timeout; otherwise the restart repeats.
        handler.postDelayed(watchdogTimerRunnable, WATCHDOG_TIMEOUT_AFTER_APP_RESTART)
    }

    private fun killMainProcess() {
        // If no matching process is found, nothing is killed, but the restart still goes ahead.
        getMainProcessPid()?.let {
            Process.killProcess(it)
        }
    }

    private fun getMainProcessPid(): Int? {
        // A process must match both the package name and the app UID, so another app's process
        // with the same cmdline is not chosen.
        val applicationUid = packageManager.getApplicationInfo(packageName, 0).uid

        return findProcessIdsByName(packageName)
            .firstOrNull { processUid(it) == applicationUid }
    }

    private fun showNotification() {
        initNotificationChannel()

        startForeground(NOTIFICATION_ID, createNotification())
    }

    private fun initNotificationChannel() {
        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.watchdog_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )

        // Register the channel with the system
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager!!.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setShowWhen(false)
            .setContentTitle(getString(R.string.watchdog_notification_title))
            .setContentText(getString(R.string.watchdog_notification_text))
            .build()
    }
}
