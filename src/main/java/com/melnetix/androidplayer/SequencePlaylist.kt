/*
 * Holds media groups and triggered media entries; both lists default to empty.
 */
package com.melnetix.androidplayer

data class SequencePlaylist(
    val groups: List<SequenceMediaGroup> = emptyList(),
    val mediaTriggers: List<SequenceMediaTrigger> = emptyList()
)
