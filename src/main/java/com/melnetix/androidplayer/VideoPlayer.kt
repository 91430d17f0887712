package com.melnetix.androidplayer

import android.view.SurfaceHolder

/**
 * Playback contract; all events go to the single Listener set through setListener, and null clears
 * it.
 */
interface VideoPlayer {
    interface Listener {
        fun onVideoPlayerError(vp: VideoPlayer, errorMessage: String? = null, errorCode: Int? = null)
        fun onVideoPlayerFrozenDetected(vp: VideoPlayer)
        fun onVideoPlayerBufferingStart(vp: VideoPlayer)
        fun onVideoPlayerBufferingEnd(vp: VideoPlayer)
        fun onVideoPlayerTimeOffsetUpdated(vp: VideoPlayer)

        fun onVideoPlayerSizeChanged(vp: VideoPlayer, width: Int, height: Int)
        fun onVideoPlayerFirstFrame(vp: VideoPlayer)

        fun onVideoPlayerCompletion(vp: VideoPlayer)
        fun onVideoPlayerReuseCodecError(vp: VideoPlayer, errorMessage: String)
        fun onVideoPlayerForcedSurfaceCreation(vp: VideoPlayer)
    }

    val currentPosition: Long
    val duration: Long
    val timeOffset: Long

    fun setListener(listener: Listener?)
    fun setDisplay(sh: SurfaceHolder?)

    /**
     * timeOffset defaults to Long.MAX_VALUE; overrideDuration and rotation are optional and may be
     * null.
     */
    fun play(
        url: String,
        overrideDuration: Long? = null,
        rotation: MediaRotation? = null,
        timeOffset: Long = Long.MAX_VALUE
    )

    /**
     * Runs callback once playback reaches position, in the same time unit as currentPosition.
     */
    fun postAtPosition(
        position: Long,
        callback: () -> Unit
    )

    fun stop()
}
