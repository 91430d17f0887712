package com.melnetix.androidplayer

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import nu.xom.Attribute
import nu.xom.Element

private const val reconnectDelay = 15_000L
private const val remoteControlKeepAliveTimeout = 60_000L
private const val statusUpdateMinDelay = 500L

internal fun playerSequenceStatusXml(status: PlayerSequenceStatus): Element {
    val xml = Element("status")

    val sequenceXml = Element("sequence")
    sequenceXml.addAttribute(Attribute("player_serial", status.playingSerial?.toString() ?: ""))
    sequenceXml.addAttribute(Attribute("state", status.state.toXmlString()))
    // Progress is reported only while downloading. It is an empty string when the total is zero or
    // negative, so there is no division by zero.
    if (status.state == PlayerSequenceState.DOWNLOADING) {
        sequenceXml.addAttribute(
            Attribute("progress",
                status.let { progressFloat(it.progressCurrent, it.progressTotal) }
                    ?.toString() ?: ""))
    }
    xml.appendChild(sequenceXml)

    return xml
}

private fun PlayerSequenceState.toXmlString(): String = when (this) {
    PlayerSequenceState.IDLE -> "idle"
    PlayerSequenceState.DOWNLOADING -> "downloading"
    PlayerSequenceState.WAITING_TRANSITION -> "waiting_transition"
}

/**
 * Gives a fraction between 0 and 1 when current does not exceed total, not a percentage. For
 * example, 50 of 200 gives 0.25.
 */
private fun progressFloat(current: Long, total: Long): Float? =
    if (total > 0) current.toFloat() / total else null

// When any scheduled priority media exists, only scheduled priority media is played
fun currentPlaylist(playlist: SequencePlaylist, localTime: LocalDateTime): List<SequenceMedia> {
    fun isScheduled(media: SequenceMedia, time: LocalDateTime) = media.schedule.contains(time)

    // The priority flag decides which class of items is returned. If none of the scheduled items
    // are priority, only the non-priority scheduled items are played.
    val priority = playlist.groups.any { it.items.any { it.priority && isScheduled(it, localTime) } }
    return playlist.groups.flatMap { it.items.filter { it.priority == priority && isScheduled(it, localTime) } }
}

/**
 * This blocks the calling thread until the block finishes on Main. Calling it from the main thread
 * itself would deadlock.
 */
internal fun <T> runOnMainThread(block: suspend CoroutineScope.() -> T): T =
    runBlocking(Dispatchers.Main, block)

internal fun getLocalTime(): LocalDateTime =
    LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
