/*
 * Declares the player contract: a player reports buffering, size, first-frame, completion, error
 * and time-offset events to one listener. It also provides a helper that restarts the device's
 * media codec service.
 */
package com.melnetix.androidplayer

import android.view.SurfaceHolder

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
     * In VideoPlayerExo, the default timeOffset of Long.MAX_VALUE means playback starts at once,
     * with no synchronization to a target offset.
     */
    fun play(
        url: String,
        overrideDuration: Long? = null,
        rotation: MediaRotation? = null,
        timeOffset: Long = Long.MAX_VALUE
    )

    fun postAtPosition(
        position: Long,
        callback: () -> Unit
    )

    fun stop()
}

/**
 * Restarts the media codec system service.
 */
fun restartMediaCodecSystemService() {
    // Any exception, such as a failed reflective lookup or a rejected property write, is
    // swallowed. The success line is logged only when both writes return.
    try {
        restartSystemService("vendor.media.omx")

        AppLog.info("Restarted media codec system service")
    } catch (ignore: Exception) {
    }
}

/**
 * Writes the init control properties ctl.stop and then ctl.start for the named service. The hidden
 * SystemProperties.set method is reached by reflection.
 */
private fun restartSystemService(service: String) {
    val systemPropertiesClass = Class.forName("android.os.SystemProperties")
    val setMethod = systemPropertiesClass.getDeclaredMethod("set", String::class.java, String::class.java)

    setMethod.invoke(systemPropertiesClass, "ctl.stop", service)
    setMethod.invoke(systemPropertiesClass, "ctl.start", service)
}
