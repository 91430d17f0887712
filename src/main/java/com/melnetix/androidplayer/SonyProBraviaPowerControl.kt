/*
 * Power control for TVs matched by detect; it switches the screen and reboots by sending system
 * broadcasts, and it reads screen power through the stock Android implementation. Brightness
 * cannot be set and always reads as 100.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.content.Intent
import android.os.Build

/* Sony Pro BRAVIA */
internal class SonyProBraviaPowerControl(private val context: Context) : PowerControl {
    private val androidImpl = AndroidPowerControl(context)

    companion object {
        fun detect(context: Context): Boolean {
            // Applies only when the app is not device owner, the manufacturer matches and the
            // hotel mode package is installed.
            return !isDeviceOwner(context) &&
                Build.MANUFACTURER == "Sony" &&
                isPackageInstalled(context, "com.sony.dtv.b2b.hotelmode")
        }
    }

    override suspend fun screenPower() = androidImpl.screenPower()

    override fun screenOn() {
        context.sendBroadcast(Intent("com.sony.dtv.b2b.intent.action.POWER_ON"))
    }

    override fun screenOff() {
        context.sendBroadcast(Intent("com.sony.dtv.b2b.intent.action.POWER_OFF"))
    }

    override fun reboot(): Boolean {
        context.sendBroadcast(Intent("com.sony.dtv.b2b.intent.action.REBOOT"))
        // Returns true once the broadcast is sent; nothing checks whether the device actually
        // reboots.
        return true
    }

    override suspend fun setBrightness(level: Int) {
        // Unsupported
    }

    override suspend fun getBrightness(): Int = 100
}
