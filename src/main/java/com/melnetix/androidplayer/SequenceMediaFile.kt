/*
 * A media source named by a filename, which toString returns unchanged.
 */
package com.melnetix.androidplayer

data class SequenceMediaFile(
    val filename: String
) : SequenceMediaSource() {
    override fun toString(): String = filename
}
