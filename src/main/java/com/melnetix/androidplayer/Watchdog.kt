/*
 * Helpers for an app watchdog. The app sends heartbeat broadcasts, and WatchdogService relaunches
 * the app when they stop. The /proc readers find the app's process by name and UID so it can be
 * killed first.
 */
package com.melnetix.androidplayer

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.io.File

private const val ACTION_HEARTBEAT = "com.melnetix.androidplayer.actions.HEARTBEAT"

/**
 * Heartbeats come every 2000 ms. The watchdog fires after five missed periods (10000 ms), and
 * after a restart it waits three times that (30000 ms).
 */
const val HEARTBEAT_PERIOD = 2000L
internal const val WATCHDOG_TIMEOUT = HEARTBEAT_PERIOD * 5
internal const val WATCHDOG_TIMEOUT_AFTER_APP_RESTART = WATCHDOG_TIMEOUT * 3

/**
 * Starts WatchdogService as a foreground service and enables WatchdogReceiver; stopWatchdog undoes
 * both.
 */
fun startWatchdog(context: Context) {
    ContextCompat.startForegroundService(context, Intent(context, WatchdogService::class.java))
    setComponentEnabled(context, WatchdogReceiver::class.java, true)
}

fun stopWatchdog(context: Context) {
    context.stopService(Intent(context, WatchdogService::class.java))
    setComponentEnabled(context, WatchdogReceiver::class.java, false)
}

fun sendHeartbeat(context: Context) {
    // WatchdogService registers a receiver for the same action string.
    context.sendBroadcast(Intent(ACTION_HEARTBEAT))
}

@Suppress("DEPRECATION")
internal fun appAlreadyRunning(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // The app counts as running when any of its tasks reports a non-negative ID.
    return activityManager.appTasks.any {
        it.taskInfo.id >= 0
    }
}

internal fun restartApp(context: Context) {
    val intent = Intent(Intent.ACTION_MAIN)
    intent.setPackage(context.packageName)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)

    // NEW_TASK is needed when the context is not an activity, and CLEAR_TASK starts the launcher
    // activity in a fresh task.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

internal fun acquireWakeLock(context: Context): PowerManager.WakeLock {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "igotcha:watchdog").apply {
        acquire()
    }
}

/**
 * Each numeric /proc entry is a process, and its cmdline is cut at the first NUL before comparing.
 * Unreadable entries are skipped. If /proc cannot be listed, the result is empty.
 */
internal fun findProcessIdsByName(name: String): List<Int> {
    return File("/proc").listFiles()?.mapNotNull {
        val pid = it.name.toIntOrNull() ?: return@mapNotNull null
        val cmdlineFile = File(it, "cmdline")
        val cmdline = cmdlineFile.readTextOrNull() ?: return@mapNotNull null

        if (trimNullTerminated(cmdline) == name) pid else null
    } ?: listOf()
}

internal fun processUid(pid: Int): Int {
    // Takes the first number on the Uid: line of /proc/<pid>/status. Returns -1 when the file is
    // unreadable or has no such line.
    val uidRegex = """Uid:\s+(\d+)\s+.*""".toRegex()
    return File("/proc/$pid/status")
        .readLinesOrEmpty()
        .firstNotNullOfOrNull {
            uidRegex.matchEntire(it)?.groupValues?.get(1)?.toInt()
        } ?: -1
}

private fun trimNullTerminated(s: String): String {
    return s.substringBefore('\u0000')
}

private fun File.readTextOrNull(): String? {
    return try {
        readText()
    } catch (ignore: Exception) {
        null
    }
}

private fun File.readLinesOrEmpty(): List<String> {
    return try {
        readLines()
    } catch (ignore: Exception) {
        listOf()
    }
}
