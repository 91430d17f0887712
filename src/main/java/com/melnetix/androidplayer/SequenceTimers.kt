package com.melnetix.androidplayer

// Sequence timer settings.
// Each setting can be null.
data class SequenceTimers(
    val sequenceRefreshPeriod: Long? = null,
    val expressStatusPeriod: Long? = null,
    val screenshotPeriod: Long? = null,
    val reportPeriod: Long? = null
)
