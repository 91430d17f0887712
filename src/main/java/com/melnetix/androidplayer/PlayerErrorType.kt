/*
 * Categories of player error that a PlayerError record carries.
 */
package com.melnetix.androidplayer

enum class PlayerErrorType {
    BROWSER_URL_OFFLINE,
    PLAYER_CRASH,
    PLAYER_OUT_OF_MEMORY,
    SCREENSHOT_PROBLEM
}
