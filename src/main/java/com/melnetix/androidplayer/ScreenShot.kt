/*
 * Holds a captured bitmap, the media id playing, and nullable solid-colour flags.
 */
package com.melnetix.androidplayer

import android.graphics.Bitmap

data class ScreenShot(
    val bitmap: Bitmap?,
    val isSolidColor: Boolean?,
    val playingMediaId: SequenceMediaId?,
    val isSolidColorSimilarToGreen: Boolean?
)
