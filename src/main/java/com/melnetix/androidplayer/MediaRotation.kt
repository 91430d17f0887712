/*
 * Enumerates four rotation values, named clockwise at 0, 90, 180 and 270.
 */
package com.melnetix.androidplayer

enum class MediaRotation {
    CW_0, CW_90, CW_180, CW_270
}
