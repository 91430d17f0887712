package com.melnetix.androidplayer

/**
 * Command sent by the client to request the current clock time from the master.
 * @property originTimestamp The time that the request is sent.
 */
internal data class SyncTeamClockRequest(val originTimestamp: Long) : SyncTeamMessage()
