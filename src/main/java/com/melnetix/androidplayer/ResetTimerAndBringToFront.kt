package com.melnetix.androidplayer

/**
 * Timer callback that resets the timer and brings the activity to front.
 */
internal class ResetTimerAndBringToFront(private val activity: PlayerActivity) : (Timer) -> Unit {
    /**
     * Resets the timer first so it starts counting again before the activity is brought forward.
     */
    override fun invoke(timer: Timer) {
        timer.reset()
        activity.bringToFront()
    }
}
