package com.melnetix.androidplayer

import android.content.Context
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

private const val MSG_CLOCK_REQUEST = 1
private const val MSG_CLOCK_RESPONSE = 2
private const val MSG_PLAYBACK_STATE = 3

private const val reconnectDelay = 15000L

/** Create a list of the media and a map from media id to media index. */
internal fun buildPlaylist(sequence: Sequence): SyncOutputPlaylist {
    val list = mutableListOf<SequenceResource>()
    val map = mutableMapOf<SequenceMediaId, Int>()
    // Files are looked up by filename; if two files share a name, the later one in the list wins.
    val filesMap = sequence.files.associateBy { it.filename }

    forEachMedia(sequence) { media ->
        when (val source = media.source) {
            is SequenceMediaFile -> {
                // Media whose file is not in the sequence is skipped, so it gets no index and is
                // absent from the map.
                val file = filesMap[source.filename] ?: return@forEachMedia
                list += file
                // The same file used by several media appears once per use, so indexes follow
                // media order, not unique files.
                map[media.id] = list.lastIndex
            }
            is SequenceMediaUrl -> {}
        }
    }

    return SyncOutputPlaylist(list, map)
}

private inline fun forEachMedia(sequence: Sequence, action: (SequenceMedia) -> Unit) {
    sequence.channels.values.forEach { channel ->
        val frame = channel.frames.firstOrNull() ?: return@forEach
        frame.playlist.groups.forEach { group ->
            group.items.forEach { media ->
                action(media)
            }
        }
    }
}

internal fun playlistJson(resources: List<SequenceResource>): JsonArray<JsonObject> {
    return JsonArray(resources.map { JsonObject(mapOf("url" to it.url, "md5" to it.md5)) })
}
