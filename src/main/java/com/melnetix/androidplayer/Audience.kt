/*
 * Holds the detected persons, with an empty list by default.
 */
package com.melnetix.androidplayer

data class Audience(
    val persons: List<AudiencePerson> = emptyList(),
)
