@file:JvmName("ColorLedKt")

package com.melnetix.androidplayer

/**
 * Sh1032 is probed first, so a device exposing both paths gets that driver; null means no
 * supported LED.
 */
fun detectColorLed(): ColorLed? =
    when {
        ColorLedSh1032.detect()  -> ColorLedSh1032()
        ColorLedSh1012.detect()  -> ColorLedSh1012()
        else -> null
    }
