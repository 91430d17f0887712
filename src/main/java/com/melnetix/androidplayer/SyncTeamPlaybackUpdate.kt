/*
 * Message holding serial, channel, time offset, and current and next media index as separate time
 * and position primitives, not MediaIndex objects.
 */
package com.melnetix.androidplayer

data class SyncTeamPlaybackUpdate(
    val serial: Int,
    val channelId: Int,
    val mediaIndexTime: Long,
    val nextMediaIndexTime: Long,
    val mediaIndexPosition: Int,
    val nextMediaIndexPosition: Int,
    val timeOffset: Long,
) : SyncTeamMessage()
