@file:JvmName("RotatingLayoutKt")

package com.melnetix.androidplayer

/**
 * True for quarter turns, where width and height swap.
 */
internal fun LayoutRotation.xyTransposed(): Boolean {
    return when (this) {
        LayoutRotation.CW_0, LayoutRotation.CW_180 -> false
        LayoutRotation.CW_90, LayoutRotation.CW_270 -> true
    }
}
