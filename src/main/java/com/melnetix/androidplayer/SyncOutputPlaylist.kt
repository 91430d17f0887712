package com.melnetix.androidplayer

/** Data class holding an ordered list of media items and the map from media id to index in list. */
internal data class SyncOutputPlaylist(
    val resources: List<SequenceResource>,
    val indexMap: Map<SequenceMediaId, Int>,
)
