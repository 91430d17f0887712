/*
 * Describes one media entry; only id, source, durationMs and schedule must be given, and the other
 * five fields have defaults.
 */
package com.melnetix.androidplayer

data class SequenceMedia(
    val id: SequenceMediaId,
    val source: SequenceMediaSource,
    val durationMs: Long?,
    val schedule: MediaSchedule,
    val priority: Boolean = false,
    val conditions: ConditionSet = ConditionSet(),
    val rotation: MediaRotation? = null,
    val transition: MediaTransition? = null,
    val label: String? = null
)
