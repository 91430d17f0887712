/*
 * Controls the display backlight by sending fixed byte commands to a local TCP service on port
 * 5000, and passes reboot and brightness calls to AndroidPowerControl. screenPower suspends on the
 * IO dispatcher, sends a status request and compares the raw reply with two known patterns.
 * screenOn and screenOff launch a fire-and-forget coroutine on a MainScope. Each call opens its
 * own short-lived socket, so calls share no connection state. detect checks three build
 * properties.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.Socket
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhilipsPowerControl(private val context: Context) : PowerControl {
    private val androidImpl = AndroidPowerControl(context)
    private val mainScope = MainScope()

    companion object {
        fun detect(context: Context): Boolean {
            // All three properties must match exactly, or detect returns false.
            return Build.MANUFACTURER == "TPV" &&
                    Build.BRAND == "Philips" &&
                    Build.PRODUCT == "dl_philips"
        }
    }

    // Philips-specific backlight commands
    private val msgBacklightStatus = byteArrayOf(5, 1, 0, 113, 117)
    private val msgBacklightIsOn = byteArrayOf(6, 1, 1, 113, 0, 119)
    private val msgBacklightIsOff = byteArrayOf(6, 1, 1, 113, 64, 55)
    private val msgBacklightOn = byteArrayOf(6, 1, 0, 114, 1, 116)
    private val msgBacklightOff = byteArrayOf(6, 1, 0, 114, 0, 117)

    override suspend fun screenPower(): ScreenPower = withContext(Dispatchers.IO) {
        try {
            Socket("localhost", 5000).use { skt ->
                var backlightOnOff = ByteArray(6)
                skt.getOutputStream().write(msgBacklightStatus)
                skt.getInputStream().read(backlightOnOff)

                if (Arrays.equals(backlightOnOff, msgBacklightIsOn)) {
                    return@withContext ScreenPower.ON
                } else if (Arrays.equals(backlightOnOff, msgBacklightIsOff)) {
                    return@withContext ScreenPower.OFF
                } else {
                    // The exception is caught below, so an unmatched reply gives UNKNOWN, the same
                    // as a connection failure.
                    throw IOException("Invalid response")
                }
            }
        } catch (e: Exception) {
            // Any failure, whether connecting, writing, reading or an unmatched reply, is logged
            // and turned into UNKNOWN instead of being rethrown.
            AppLog.error("Cannot query screen status: $e")
            return@withContext ScreenPower.UNKNOWN
        }
    }

    override fun screenOn() {
        // Returns at once. A failure is only logged, so the caller never learns whether the
        // command was delivered.
        mainScope.launch(Dispatchers.IO) {
            try {
                Socket("localhost", 5000).use { skt ->
                    skt.getOutputStream().write(msgBacklightOn)
                }
            } catch (e: Exception) {
                AppLog.error("Cannot send screen on command: $e")
            }
        }
    }

    override fun screenOff() {
        mainScope.launch(Dispatchers.IO) {
            try {
                Socket("localhost", 5000).use { skt ->
                    skt.getOutputStream().write(msgBacklightOff)
                }
            } catch (e: Exception) {
                AppLog.error("Cannot send screen off command: $e")
            }
        }
    }

    // Fallback to Android implementation for non-screen-specific operations
    override fun reboot(): Boolean = androidImpl.reboot()

    override suspend fun setBrightness(level: Int) = androidImpl.setBrightness(level)
    override suspend fun getBrightness(): Int = androidImpl.getBrightness()
}
