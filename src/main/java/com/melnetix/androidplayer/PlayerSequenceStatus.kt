package com.melnetix.androidplayer

/**
 * Snapshot of sequence work: the serial playing, if any, its stage and progress counts.
 */
data class PlayerSequenceStatus (
    val playingSerial: Int?,
    val state: PlayerSequenceState,
    val progressCurrent: Long,
    val progressTotal: Long,
)
