/*
 * Groups media entries; order defaults to ALL_ORDERED and timesMore to 1.
 */
package com.melnetix.androidplayer

data class SequenceMediaGroup(
    val items: List<SequenceMedia>,
    val order: MediaGroupOrder = MediaGroupOrder.ALL_ORDERED,
    val timesMore: Int = 1
)
