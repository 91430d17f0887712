/*
 * Pairs a MediaTransitionType with a Long duration, compared by value as a data class.
 */
package com.melnetix.androidplayer

data class MediaTransition(val type: MediaTransitionType, val duration: Long)
