/*
 * Lists the screen orientation modes: automatic plus four fixed directions.
 */
package com.melnetix.androidplayer

enum class ScreenOrientation {
    AUTO,
    LANDSCAPE,
    PORTRAIT,
    REVERSE_LANDSCAPE,
    REVERSE_PORTRAIT
}
