package com.melnetix.androidplayer

import android.content.Context
import android.os.Build
import android.provider.Settings
import javax.net.ssl.HttpsURLConnection

open class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()

        // Application.onCreate runs in every process of the app; only the main process sets up
        // logging, clocks and serial ports.
        if (isMainProcess()) {
            initApplication()
        }
    }

    private fun initApplication() {
        AppLog.init(this)

        AppLog.info("App initializing...")

        // Must follow AppLog.init because the restart reason is logged right after.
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
        // Every HttpsURLConnection opened after this line uses customSslSocketFactory.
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
