package com.melnetix.androidplayer

/**
 * With the default empty lists, no event triggers this set.
 */
data class TriggerSet(
    val keyPressTriggers: List<KeyPressTrigger> = listOf(),
    val audienceTriggers: List<AudienceTrigger> = listOf(),
)
