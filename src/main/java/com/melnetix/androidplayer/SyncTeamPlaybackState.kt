/*
 * Plain data class, not a message; defaults are channel -1, no media indexes, offset
 * Long.MAX_VALUE.
 */
package com.melnetix.androidplayer

data class SyncTeamPlaybackState(
    val channelId: Int = -1,
    val mediaIndex: MediaIndex? = null,
    val nextMediaIndex: MediaIndex? = null,
    val timeOffset: Long = Long.MAX_VALUE,
)
