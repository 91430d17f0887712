/*
 * Drives a fade overlay colour from the media clock's position, pushing a colour to one callback
 * on each display frame while a transition is running. Callers set an in-transition that fades
 * from a solid colour to clear after the start position, and an out-transition that fades to a
 * solid colour before the end position. Frames are posted to the Choreographer while either fade
 * is still ahead of or inside its window, and the clock observer restarts them when the clock
 * changes.
 */
package com.melnetix.androidplayer

import android.graphics.Color
import android.view.Choreographer
import androidx.annotation.ColorInt

class TransitionAnimator(private val mediaClock: MediaClock) {
    private val choreographer = Choreographer.getInstance()
    /**
     * Long.MIN_VALUE here and Long.MAX_VALUE in startOut mean that no transition is set; animating
     * checks for these values.
     */
    private var startIn = Long.MIN_VALUE
    private var startOut = Long.MAX_VALUE
    private var durationIn = 0L
    private var durationOut = 0L
    private var typeIn: MediaTransitionType? = null
    private var typeOut: MediaTransitionType? = null

    private var onFadeColorAnimation: (fadeColor: Int) -> Unit = {}

    /**
     * Called when the clock changes, for example on a seek, so that frames resume if the new
     * position is inside a window.
     */
    private val clockObserver: () -> Unit = {
        startAnimation()
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        // The callback gets the final colour even on the frame where animating turns false, so the
        // overlay settles on its end state.
        override fun doFrame(frameTimeNanos: Long) {
            val position = mediaClock.position(frameTimeNanos)
            onFadeColorAnimation.invoke(fadeColor(position))
            if (animating(position)) {
                choreographer.postFrameCallback(this)
            }
        }
    }

    init {
        mediaClock.addObserver(clockObserver)
    }

    fun setOnFadeColorAnimation(callback: (fadeColor: Int) -> Unit) {
        onFadeColorAnimation = callback
    }

    fun transitionIn(startPosition: Long, transition: MediaTransition?) {
        // Clearing first drops any earlier out-transition. transitionOut does not clear, so it
        // adds to the current in-transition.
        clear()
        startIn = startPosition
        durationIn = transition?.duration ?: 0L
        typeIn = transition?.type
        startAnimation()
    }

    fun transitionOut(endPosition: Long, transition: MediaTransition?) {
        // The fade ends exactly at endPosition; for example, end 10000 with duration 2000 starts
        // the fade at 8000.
        startOut = endPosition - (transition?.duration ?: 0L)
        durationOut = transition?.duration ?: 0L
        typeOut = transition?.type
        startAnimation()
    }

    fun clear() {
        startIn = Long.MIN_VALUE
        startOut = Long.MAX_VALUE
        durationIn = 0L
        durationOut = 0L
        typeIn = null
        typeOut = null
    }

    fun destroy() {
        mediaClock.removeObserver(clockObserver)
        choreographer.removeFrameCallback(frameCallback)
    }

    private fun startAnimation() {
        if (animating(mediaClock.position())) {
            // Removing before posting keeps a single pending callback when this runs more than
            // once within one frame.
            choreographer.removeFrameCallback(frameCallback)
            choreographer.postFrameCallback(frameCallback)
        }
    }

    private fun fadeColor(position: Long): Int {
        // The in-fade goes from opaque to clear. With durationIn 1000 at startIn + 250, fadeAlpha
        // gives 63 and alphaIn is 192.
        val alphaIn = 255 - fadeAlpha(startIn, durationIn, position)
        val alphaOut = fadeAlpha(startOut, durationOut, position)
        // The more opaque fade wins, so overlapping fades never flicker to a lighter colour.
        return if (alphaIn > alphaOut) {
            fadeColor(typeIn, alphaIn)
        } else {
            fadeColor(typeOut, alphaOut)
        }
    }

    private fun animating(position: Long): Boolean {
        if ((startIn != Long.MIN_VALUE) && (position < (startIn + durationIn))) return true
        // startOut + durationOut equals the end position, so a set out-transition keeps frames
        // running from any earlier position.
        if ((startOut != Long.MAX_VALUE) && (position < (startOut + durationOut))) return true
        return false
    }
}

@ColorInt
private fun fadeColor(transitionType: MediaTransitionType?, alpha: Int): Int {
    // A null type or any other type gives a transparent colour, whatever the alpha.
    return when (transitionType) {
        MediaTransitionType.FADE_TO_BLACK -> Color.argb(alpha, 0, 0, 0)
        MediaTransitionType.FADE_TO_WHITE -> Color.argb(alpha, 255, 255, 255)
        else -> Color.TRANSPARENT
    }
}

/**
 * Alpha rises linearly from 0 at start to 255 at start + duration and is clamped outside that
 * range. A zero duration acts as a step: 0 before start and 255 from start on.
 */
private fun fadeAlpha(start: Long, duration: Long, time: Long): Int {
    var alpha = 255
    if (duration > 0L) {
        val elapsed = time - start
        alpha = (255 * elapsed / duration).coerceIn(0L, 255L).toInt()
    } else if (time < start) {
        alpha = 0
    }
    return alpha
}
