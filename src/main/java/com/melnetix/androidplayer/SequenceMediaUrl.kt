/*
 * A media source given by URL, which toString returns unchanged.
 */
package com.melnetix.androidplayer

data class SequenceMediaUrl(
    val url: String
) : SequenceMediaSource() {
    override fun toString(): String = url
}
