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
