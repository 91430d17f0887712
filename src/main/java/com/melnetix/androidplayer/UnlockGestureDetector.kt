/*
 * Detects six quick taps in a small zone at the top centre of a view and then calls trigger. Each
 * tap must come within 500 ms of the one before it. A touch-down outside the zone resets the
 * count.
 */
package com.melnetix.androidplayer

import android.view.MotionEvent
import android.view.View

class UnlockGestureDetector(private val trigger: () -> Unit) {
    var tapCount = 0
    var lastTapTime = 0L

    fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (isInsideDetectionZone(view, event.x, event.y)) {
                registerTap(event.eventTime)
                // Consuming the down event keeps taps in the zone from reaching other handlers.
                return true
            }
            tapCount = 0
        }
        return false
    }

    private fun registerTap(tapTime: Long) {
        // Event times are in milliseconds, so a gap over 500 starts a new count at this tap.
        if (tapTime - lastTapTime > timeout) {
            tapCount = 0
        }
        lastTapTime = tapTime
        tapCount++
        if (tapCount == requiredTapCount) {
            trigger.invoke()
        }
    }

    private fun isInsideDetectionZone(
        view: View,
        x: Float,
        y: Float
    ): Boolean {
        // The zone is the middle fifth of the width; for example, a width of 1000 gives 400 to
        // 600.
        val zoneLeft = (2 * view.width) / 5
        val zoneRight = (3 * view.width) / 5
        val zoneBottom = view.context.dpToPixels(56F)
        return (x >= zoneLeft) && (x < zoneRight) && (y >= 0) && (y < zoneBottom)
    }

    companion object {
        private const val requiredTapCount = 6

        private const val timeout = 500
    }
}
