package com.melnetix.androidplayer

data class SequenceMediaId(
    val type: String?,
    val number: Int
) {
    override fun toString(): String {
        // Null type gives an "id-" prefix, e.g. (null, 3) -> "id-3", ("video", 3) -> "video-3";
        // type "id" looks the same.
        return (type?.let { type -> "$type-" } ?: "id-") + number
    }
}

/**
 * A null id matches nothing. Numbers must be equal; a target without a type matches any type,
 * since the remote control names media by number only.
 */
fun matches(id: SequenceMediaId?, other: SequenceMediaId): Boolean =
    id != null && id.number == other.number && (other.type == null || id.type == other.type)
