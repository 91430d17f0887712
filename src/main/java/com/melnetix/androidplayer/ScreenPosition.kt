/*
 * Holds an x and y coordinate as floats, both defaulting to zero.
 */
package com.melnetix.androidplayer

data class ScreenPosition(
    val x: Float = 0f,
    val y: Float = 0f
)
