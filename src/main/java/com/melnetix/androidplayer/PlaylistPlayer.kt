package com.melnetix.androidplayer

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

private const val PRELOAD_DELAY: Long = 5000
private const val LOADING_SPINNER_DELAY: Long = 500

/**
 * Folds the layout rotation into the media rotation; a null media rotation is treated as CW_0, so
 * the result is never null unless the layout is CW_0.
 */
internal fun combine(layoutRotation: LayoutRotation, mediaRotation: MediaRotation?): MediaRotation? =
    when (layoutRotation) {
        LayoutRotation.CW_0 -> mediaRotation
        // With a 90° layout each media rotation steps back one quarter turn, e.g. CW_180 becomes
        // CW_90 and CW_0 wraps to CW_270.
        LayoutRotation.CW_90 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_270
            MediaRotation.CW_90 -> MediaRotation.CW_0
            MediaRotation.CW_180 -> MediaRotation.CW_90
            MediaRotation.CW_270 -> MediaRotation.CW_180
            null -> MediaRotation.CW_270
        }

        LayoutRotation.CW_180 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_180
            MediaRotation.CW_90 -> MediaRotation.CW_270
            MediaRotation.CW_180 -> MediaRotation.CW_0
            MediaRotation.CW_270 -> MediaRotation.CW_90
            null -> MediaRotation.CW_180
        }

        // A 270° layout steps each media rotation forward one quarter turn, e.g. CW_270 wraps to
        // CW_0.
        LayoutRotation.CW_270 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_90
            MediaRotation.CW_90 -> MediaRotation.CW_180
            MediaRotation.CW_180 -> MediaRotation.CW_270
            MediaRotation.CW_270 -> MediaRotation.CW_0
            null -> MediaRotation.CW_90
        }
    }

