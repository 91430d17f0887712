/*
 * Groups a screen's protocol, params string and power; the other settings default to null when not
 * given.
 */
package com.melnetix.androidplayer

data class ScreenStatus(
    val protocol: ScreenProtocol,
    val params: String,
    val power: ScreenPower,
    val input: Int? = null,
    val aspect: Int? = null,
    val volume: Int? = null,
    val mute: Boolean? = null,
    val brightness: Int? = null
)
