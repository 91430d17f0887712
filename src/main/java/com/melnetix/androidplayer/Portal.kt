package com.melnetix.androidplayer

/**
 * Parsed contents of a portal file: the resources it lists under files.
 */
data class Portal(
    val files: List<SequenceResource>,
)
