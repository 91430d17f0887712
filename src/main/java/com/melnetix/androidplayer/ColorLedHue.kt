/*
 * Lists the colors a ColorLed can show; each driver maps them itself.
 */
package com.melnetix.androidplayer

enum class ColorLedHue {
    RED,
    GREEN,
    BLUE,
    YELLOW,
    CYAN,
    MAGENTA,
    WHITE
}
