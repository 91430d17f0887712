/*
 * Drives a COLORLIGHT screen through a ColorLightClient built on the given OkHttpClient. Power
 * commands and the initial brightness run as MainScope coroutines, while status and setBrightness
 * suspend the caller. One Mutex serializes power, brightness and status requests, so status reads
 * power and brightness together.
 */
package com.melnetix.androidplayer

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class ScreenControlCOLORLIGHT(
    httpClient: OkHttpClient,
    private val params: String,
    brightness: Int
) : ScreenControl {

    private val mainScope = MainScope()
    /**
     * Blank or whitespace-only params select the one-argument client; otherwise params pass
     * untrimmed.
     */
    private val client = if (params.trim().isEmpty()) {
        ColorLightClient(httpClient)
    } else {
        ColorLightClient(httpClient, params)
    }
    private val mutex = Mutex()

    init {
        // Runs asynchronously, so the constructor returns before brightness is applied.
        mainScope.launch {
            setBrightness(brightness)
        }
    }

    override fun powerOn() {
        mainScope.launch {
            mutex.withLock {
                AppLog.info("Setting COLORLIGHT device power ON")
                client.turnOnOffScreen(on = true)
            }
        }
    }

    override fun powerOff() {
        mainScope.launch {
            mutex.withLock {
                AppLog.info("Setting COLORLIGHT device power OFF")
                client.turnOnOffScreen(on = false)
            }
        }
    }

    override suspend fun status(): ScreenStatus {
        mutex.withLock {
            AppLog.info("Getting COLORLIGHT device power")
            val status = client.screenStatus()
            // Status code 0 maps to OFF, 1 to ON, any other value to UNKNOWN.
            val power = when (status) {
                0 -> ScreenPower.OFF
                1 -> ScreenPower.ON
                else -> ScreenPower.UNKNOWN
            }

            // Called with the mutex held; getBrightness does not lock, since Mutex is not
            // reentrant and relocking would deadlock.
            val brightness = getBrightness()

            return ScreenStatus(
                protocol = ScreenProtocol.COLORLIGHT,
                params = params,
                power = power,
                brightness = brightness
            )
        }
    }

    private suspend fun getBrightness(): Int {
        AppLog.info("Getting COLORLIGHT device brightness")
        // Any failure reports 100.
        return try {
            client.getBrightness()
        } catch (e: Exception) {
            // Return highest as default
            100
        }
    }

    override suspend fun setBrightness(level: Int) {
        mutex.withLock {
            AppLog.info("Setting COLORLIGHT device brightness to approximately $level%")
            // Failures are swallowed, so callers cannot tell whether the level took effect.
            try {
                client.setBrightness(level)
            } catch (e: Exception) {
                // Ignore exception
            }
        }
    }
}
