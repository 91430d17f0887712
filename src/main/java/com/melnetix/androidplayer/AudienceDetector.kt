/*
 * Detector exposes the latest audience, which may be null, and is controlled through start and
 * stop.
 */
package com.melnetix.androidplayer

interface AudienceDetector {
    val audience: Audience?
    fun start()
    fun stop()
}

private const val REFRESH_PERIOD = 1000L // 1 second

private const val RETRY_DELAY_MAX = 30_000L
