/*
 * Declares the display a player drives: video drawn into a returned SurfaceHolder, with or without
 * a size, and images that can be preloaded before showing. It also covers web content, an overlay
 * color and a loading spinner, each optionally tagged with a frameLabel.
 */
package com.melnetix.androidplayer

import android.view.SurfaceHolder

interface MediaDisplay {

    fun setOverlayColor(color: Int)

    fun showVideo(width: Int, height: Int, frameLabel: String? = null): SurfaceHolder

    fun showVideo(frameLabel: String? = null): SurfaceHolder

    fun clear()

    suspend fun preloadImage(
        path: String,
        frameLabel: String? = null
    )

    suspend fun showImage(
        path: String,
        frameLabel: String? = null
    ): Boolean

    fun clearPreloaded()

    suspend fun showWebContent(
        url: String,
        frameLabel: String? = null
    )

    suspend fun releaseWebContent()

    fun setLoadingSpinnerVisible(visible: Boolean)
}
