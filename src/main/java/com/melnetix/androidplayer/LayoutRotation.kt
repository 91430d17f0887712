package com.melnetix.androidplayer

/**
 * Clockwise layout rotations of 0, 90, 180 and 270 degrees.
 */
enum class LayoutRotation { CW_0, CW_90, CW_180, CW_270 }
