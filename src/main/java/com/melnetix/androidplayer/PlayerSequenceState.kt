package com.melnetix.androidplayer

/**
 * Stages of sequence work: idle, downloading, or waiting to switch over.
 */
enum class PlayerSequenceState {
    IDLE,
    DOWNLOADING,
    WAITING_TRANSITION,
}
