/*
 * Message carrying only a serial number, compared by value as a data class.
 */
package com.melnetix.androidplayer

data class SyncTeamPlaybackAck(val serial: Int) : SyncTeamMessage()
