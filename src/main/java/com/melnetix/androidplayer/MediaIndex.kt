package com.melnetix.androidplayer

/**
 * Pairs a Long time with an Int position.
 */
data class MediaIndex(
    val time: Long,

    val position: Int,
)
