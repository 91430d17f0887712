package com.melnetix.androidplayer

/**
 * Data class to represent the current playback state.
 */
data class SyncOutputPlaybackState(
    /** The media that is currently playing, or null for no playback. */
    val current: SequenceMediaId? = null,

    /** The next media to be played, or null for no next media (stopped after current media). */
    val next: SequenceMediaId? = null,

    /** The time (in nanoseconds) from start of next group to start of current item. */
    val timeOffset: Long = Long.MAX_VALUE,
)
