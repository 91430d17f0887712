/*
 * Converts between a SequenceMedia and a MediaIndex, which pairs UTC epoch seconds with a position
 * among the media scheduled at that time. Both functions walk the same sequence: group items
 * first, then media-trigger media, skipping anything not scheduled. If any scheduled group item
 * has priority, non-priority group items are skipped, and otherwise priority ones are; trigger
 * media ignore priority. An index made by mediaIndexOf therefore resolves to the same media while
 * the playlist is unchanged.
 */
package com.melnetix.androidplayer

import java.time.LocalDateTime
import java.time.ZoneOffset

data class MediaIndex(
    val time: Long,

    val position: Int,
)

fun SequencePlaylist.mediaAtIndex(mediaIndex: MediaIndex?): SequenceMedia? {
    mediaIndex ?: return null
    val time = mediaIndex.time.toLocalDateTime()

    /**
     * For example, with group items A (priority, scheduled) and B (no priority) and trigger media
     * T scheduled, A gets position 0, T gets 1, and B gets no position.
     */
    val hasPriority = groups
        .any { g -> g.items.any { it.priority && it.isScheduled(time) } }
    var position = mediaIndex.position

    for (group in this.groups) {
        for (item in group.items) {
            if (item.priority != hasPriority || !item.isScheduled(time))
                continue
            if (position == 0) {
                return item
            } else {
                position--
            }
        }
    }

    for (mediaTrigger in this.mediaTriggers) {
        if (mediaTrigger.media.isScheduled(time)) {
            if (position == 0) {
                return mediaTrigger.media
            } else {
                position--
            }
        }
    }

    /**
     * Reached when the position is at least the number of media scheduled at that time.
     */
    return null
}

fun SequencePlaylist.mediaIndexOf(media: SequenceMedia?, time: LocalDateTime?): MediaIndex? {
    media ?: return null
    time ?: return null

    val hasPriority = groups
        .any { g -> g.items.any { it.priority && it.isScheduled(time) } }
    var position = 0

    for (group in this.groups) {
        for (item in group.items) {
            if (item.priority != hasPriority || !item.isScheduled(time))
                continue
            if (item == media) {
                return MediaIndex(time = time.toLong(), position = position)
            } else {
                position++
            }
        }
    }

    for (mediaTrigger in this.mediaTriggers) {
        if (mediaTrigger.media.isScheduled(time)) {
            if (mediaTrigger.media == media) {
                return MediaIndex(time = time.toLong(), position = position)
            } else {
                position++
            }
        }
    }

    return null
}

private fun SequenceMedia.isScheduled(time: LocalDateTime): Boolean {
    return schedule.contains(time)
}

/**
 * Whole UTC epoch seconds drop any sub-second part of the time, and toLocalDateTime reads them
 * back with the same zone.
 */
private fun LocalDateTime.toLong(): Long = this.toEpochSecond(ZoneOffset.UTC)

private fun Long.toLocalDateTime(): LocalDateTime {
    return LocalDateTime.ofEpochSecond(this, 0, ZoneOffset.UTC)
}
