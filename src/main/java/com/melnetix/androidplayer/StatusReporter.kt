/*
 * Samples device health on a fixed period and passes each sample to the shared Report as a
 * ReportPlayerState. start records baseline traffic counters, logs once at once and starts the
 * timer, whose callback logs again; reset stops the timer and clears the server flag. Each sample
 * runs in the main scope, computes CPU usage concurrently, and probes the internet only while the
 * last status send is not marked successful.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.net.TrafficStats
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sampling period handed to the Timer that drives logStatus.
 */
const val STATUS_REPORT_PERIOD = 60000L

// Probes connectivity through an endpoint that answers with HTTP 204
suspend fun checkInternet(): Boolean = withContext(Dispatchers.IO) {
    try {
        val connection = URL("http://connectivitycheck.gstatic.com/generate_204").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.defaultUseCaches = false
        connection.useCaches = false
        // Disconnect in finally so the connection is released even when reading the code throws;
        // that IOException then yields false.
        val responseCode = try { connection.responseCode } finally { connection.disconnect() }
        responseCode == 204
    } catch (e: IOException) {
        false
    }
}

class StatusReporter private constructor(private val context: Context) {
    companion object {
        private var instance: StatusReporter? = null
        /**
         * Lazily creates a single instance holding the application context rather than the
         * caller's context.
         */
        fun getInstance(context: Context): StatusReporter {
            if (instance == null) {
                instance = StatusReporter(context.applicationContext)
            }
            return instance!!
        }
    }

    private val report = Report.getInstance(context)
    private val timer: Timer = Timer(STATUS_REPORT_PERIOD) {
        it.reset()
        logStatus()
    }

    private var lastRxBytes: Long = 0L
    private var lastTxBytes: Long = 0L
    private var connectedToServer: Boolean = false

    fun setExpressStatusSuccessfullySent(sent: Boolean) {
        connectedToServer = sent
    }

    private val mainScope = MainScope()

    fun start() {
        // Baselines set here make the first sample's deltas cover only the time since start, e.g.
        // 5000 now and 8000 later gives deltaRxBytes 3000.
        lastRxBytes = TrafficStats.getTotalRxBytes()
        lastTxBytes = TrafficStats.getTotalTxBytes()
        logStatus()
        timer.start()
    }

    fun reset() {
        timer.stop()
        connectedToServer = false
    }

    private fun logStatus() {
        mainScope.launch {
            val newRx = TrafficStats.getTotalRxBytes()
            val newTx = TrafficStats.getTotalTxBytes()
            val cpuDeferred = async { cpuUsage() }
            // When the last send succeeded no probe runs and connectedToInternet is reported as
            // null.
            val deferredInternet = if (!connectedToServer) {
                async { checkInternet() }
            } else {
                null
            }
            val cpuAverage = cpuDeferred.await()
            report.logPlayerState(
                ReportPlayerState(
                    cpuUsage = cpuAverage,
                    cpuTemperature = cpuTemperature(context),
                    memoryUsage = memoryUsage(),
                    deltaRxBytes = newRx - lastRxBytes,
                    deltaTxBytes = newTx - lastTxBytes,
                    storageFreeBytes = storageInfo(context).freeBytes,
                    connectedToServer = connectedToServer,
                    connectedToInternet = deferredInternet?.await()
                )
            )
            // Update raw values
            lastRxBytes = newRx
            // Baselines advance only after the report is logged, so each delta spans exactly one
            // sampling interval.
            lastTxBytes = newTx
        }
    }
}
