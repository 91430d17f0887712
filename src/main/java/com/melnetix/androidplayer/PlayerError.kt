/*
 * Error record holding a kind, a time, an optional message and optional details.
 */
package com.melnetix.androidplayer

import java.util.Date

data class PlayerError(
    val type: PlayerErrorType,
    val timestamp: Date,
    val message: String?,
    val details: String? = null,
)
