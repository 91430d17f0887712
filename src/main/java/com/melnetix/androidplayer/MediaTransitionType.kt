/*
 * Enumerates the two transition kinds, fading to black or to white.
 */
package com.melnetix.androidplayer

enum class MediaTransitionType {
    FADE_TO_BLACK,
    FADE_TO_WHITE
}
