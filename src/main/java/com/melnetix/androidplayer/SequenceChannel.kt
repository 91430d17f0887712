/*
 * Pairs a channel's id and optional label with its ordered frames.
 */
package com.melnetix.androidplayer

data class SequenceChannel(
    val id: Int,
    val label: String?,
    val frames: List<SequenceFrame>
)
