@file:JvmName("AudienceDetectorKt")

package com.melnetix.androidplayer

private const val REFRESH_PERIOD = 1000L // 1 second

/**
 * Upper bound for the retry delay, 30 seconds.
 */
private const val RETRY_DELAY_MAX = 30_000L
