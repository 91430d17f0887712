/*
 * Places one playlist within a screen rectangle, with an optional label.
 */
package com.melnetix.androidplayer

import android.graphics.Rect

data class SequenceFrame(
        val label: String?,
        val rect: Rect,
        val playlist: SequencePlaylist)
