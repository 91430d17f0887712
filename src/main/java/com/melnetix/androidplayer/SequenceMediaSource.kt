/*
 * Sealed base type for media sources; SequenceMediaFile and SequenceMediaUrl extend it.
 */
package com.melnetix.androidplayer

sealed class SequenceMediaSource
