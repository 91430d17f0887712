/*
 * Runs app startup only in the app's main process, which it finds by comparing the current process
 * name with the package name. Process names come from the public API on Android P and later, and
 * from a reflective ActivityThread call before that. Startup sets up logging first, records and
 * logs the restart reason and device details, then installs the crash logger, TLS factory and
 * other services.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.os.Build
import android.provider.Settings
import javax.net.ssl.HttpsURLConnection
import android.annotation.SuppressLint
import android.util.Log
import androidx.webkit.WebViewCompat
import java.io.File

open class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()

        // Every process of the app creates its own Application instance, so this check keeps
        // secondary processes from repeating startup.
        if (isMainProcess()) {
            initApplication()
        }
    }

    private fun initApplication() {
        // Must come first, because every later step logs through AppLog.
        AppLog.init(this)

        AppLog.info("App initializing...")

        // Initialized before the next line reads the restart type.
        RestartReason.init(this)
        AppLog.info("Restart reason: ${RestartReason.getRestartType()}")

        AppLog.info("Player version: 1.19.4")
        AppLog.info("Device Model: ${deviceModel()}")
        AppLog.info("Device Name: ${Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)}")
        AppLog.info("Android version: ${Build.VERSION.RELEASE}")
        AppLog.info("WebView version: ${webViewVersionName(this)}")

        installUncaughtExceptionHandler()
        provisionedDeviceSetup(this)
        ClockManager.init(this)
        // Only HttpsURLConnection objects created after this call pick up the new default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(customSslSocketFactory)
        cleanUpAppUpdateSessions(this)
        SerialPorts.init(this)
        // Does nothing unless the device is a Fire TV.
        FireTvLowPowerInhibitor.getInstance(this).enable()

        deleteLegacyReportFiles(this)
    }

    private fun isMainProcess(): Boolean {
        return getProcessNameCompat() == packageName
    }
}

internal fun getProcessNameCompat(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        android.app.Application.getProcessName()
    } else {
        @Suppress("PrivateApi")
        val activityThread = Class.forName("android.app.ActivityThread")
        val method = activityThread.getDeclaredMethod("currentProcessName")
        // currentProcessName is static, so it is invoked with a null receiver.
        method.invoke(null) as String
    }
}

internal fun installUncaughtExceptionHandler() {
    val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
        val stackTrace = Log.getStackTraceString(exception)
        AppLog.error("[${thread.name}] $stackTrace")
        // The previous handler still runs after logging, keeping default crash handling; if none
        // existed, the exception is only logged.
        originalHandler?.uncaughtException(thread, exception)
    }
}

@SuppressLint("NewApi")
internal fun webViewVersionName(context: Context): String {
    val packageInfo = WebViewCompat.getCurrentWebViewPackage(context)
    // Falls back to "unknown" when no WebView package is reported.
    return packageInfo?.versionName ?: "unknown"
}

// Report buffer files left over from older versions
internal fun deleteLegacyReportFiles(context: Context) {
    // File.delete just returns false when a file is absent, so repeated runs are harmless.
    File(context.filesDir, "report_buffer").delete()
    File(context.filesDir, "report_buffer.tmp").delete()
    File(context.filesDir, "uptime_report_buffer").delete()
    File(context.filesDir, "uptime_report_buffer.tmp").delete()
}
