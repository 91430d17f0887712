package com.melnetix.androidplayer

/**
 * Response sent by the master to send the current clock time to a client.
 * @property originTimestamp The time from the request.
 * @property receiveTimestamp The time that the request is received.
 * @property transmitTimestamp The time that the response is sent.
 */
internal data class SyncTeamClockResponse(
    val originTimestamp: Long,
    val receiveTimestamp: Long,
    val transmitTimestamp: Long,
) : SyncTeamMessage()
