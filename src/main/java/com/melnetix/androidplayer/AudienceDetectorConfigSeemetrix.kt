/*
 * Audience detector configuration that carries only a service URL.
 */
package com.melnetix.androidplayer

data class AudienceDetectorConfigSeemetrix(
    val url: String,
): AudienceDetectorConfig()
