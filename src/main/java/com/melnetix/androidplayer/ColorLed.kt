/*
 * Defines the color LED driver contract and picks a hardware driver by probing each model's device
 * file.
 */
package com.melnetix.androidplayer

import android.system.ErrnoException

interface ColorLed {
    @Throws(ErrnoException::class)
    fun turnOn(hue: ColorLedHue)

    @Throws(ErrnoException::class)
    fun turnOff()
}

/**
 * Probes ColorLedSh1032 first; null means no supported LED, and callers must handle that.
 */
fun detectColorLed(): ColorLed? =
    when {
        ColorLedSh1032.detect()  -> ColorLedSh1032()
        ColorLedSh1012.detect()  -> ColorLedSh1012()
        else -> null
    }
