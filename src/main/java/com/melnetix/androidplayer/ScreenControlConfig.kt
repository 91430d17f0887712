/*
 * Holds a screen's protocol, its params string and brightness level.
 */
package com.melnetix.androidplayer

data class ScreenControlConfig(val protocol: ScreenProtocol,
                               val params: String,
                               val brightness: Int
)
