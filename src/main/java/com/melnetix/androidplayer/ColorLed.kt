package com.melnetix.androidplayer

import android.system.ErrnoException

/**
 * Both operations may throw ErrnoException from the underlying device access.
 */
interface ColorLed {
    @Throws(ErrnoException::class)
    fun turnOn(hue: ColorLedHue)

    @Throws(ErrnoException::class)
    fun turnOff()
}
