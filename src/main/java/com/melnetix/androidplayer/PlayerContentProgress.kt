/*
 * Snapshot of a content operation's kind and its current and total progress.
 */
package com.melnetix.androidplayer

internal data class PlayerContentProgress(
    val type: PlayerContentProgressType,
    val current: Long,
    val total: Long,
)
