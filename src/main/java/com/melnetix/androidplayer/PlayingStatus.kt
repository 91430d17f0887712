/*
 * Snapshot of the player's current sequence, channel and media, and whether it is paused.
 */
package com.melnetix.androidplayer

data class PlayingStatus(
    val sequence: Sequence? = null,
    val channel: SequenceChannel? = null,
    val playingMedia: SequenceMedia? = null,
    val isPaused: Boolean = false,
)
