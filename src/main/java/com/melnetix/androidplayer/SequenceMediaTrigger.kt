/*
 * Pairs one media entry with the TriggerSet attached to it.
 */
package com.melnetix.androidplayer

data class SequenceMediaTrigger(
    val media: SequenceMedia,
    val triggers: TriggerSet
)
