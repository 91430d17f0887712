package com.melnetix.androidplayer

interface AudienceDetector {
    /**
     * Null means no audience data is available.
     */
    val audience: Audience?
    fun start()
    fun stop()
}
