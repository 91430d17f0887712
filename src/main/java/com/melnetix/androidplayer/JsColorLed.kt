/*
 * Lets page JavaScript in a WebView switch a colour LED on with a named hue, or off. Each name is
 * first mapped to a ColorLedHue, and only a recognised name reaches the LED.
 */
package com.melnetix.androidplayer

import android.system.ErrnoException
import android.webkit.JavascriptInterface

class JsColorLed(
    private val colorLed: ColorLed,
) {
    @JavascriptInterface
    @Throws(ErrnoException::class)
    fun turnOn(hue: String) {
        val colorLedHue = parseHue(hue)
        // An unknown name is ignored without error, so the LED keeps its current state.
        if (colorLedHue != null) {
            colorLed.turnOn(colorLedHue)
        }
    }

    @JavascriptInterface
    @Throws(ErrnoException::class)
    fun turnOff() {
        colorLed.turnOff()
    }

    private fun parseHue(name: String): ColorLedHue? {
        // Matching is exact and case-sensitive: "red" maps to RED, but "Red" or " red" give null.
        when (name) {
            "yellow" -> return ColorLedHue.YELLOW
            "red" -> return ColorLedHue.RED
            "blue" -> return ColorLedHue.BLUE
            "cyan" -> return ColorLedHue.CYAN
            "green" -> return ColorLedHue.GREEN
            "white" -> return ColorLedHue.WHITE
            "magenta" -> return ColorLedHue.MAGENTA
            else -> return null
        }
    }
}
