@file:JvmName("SequenceMediaIdKt")

package com.melnetix.androidplayer

/**
 * A null id matches nothing. Numbers must be equal; a target without a type matches any type,
 * since the remote control names media by number only.
 */
fun matches(id: SequenceMediaId?, other: SequenceMediaId): Boolean =
    id != null && id.number == other.number && (other.type == null || id.type == other.type)
