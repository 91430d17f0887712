/*
 * Progress of a load as amount done out of a total.
 */
package com.melnetix.androidplayer

data class PlayerLoadingProgress (
    val current: Long,
    val total: Long
)
