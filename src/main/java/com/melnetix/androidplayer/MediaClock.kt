/*
 * Tracks a playback position in milliseconds on a System.nanoTime timeline. While the clock runs,
 * timeOffset is the nanoTime of position zero; Long.MAX_VALUE marks a stopped or paused clock,
 * which reports pausedPosition instead. Every change to timeOffset reposts all pending waits on a
 * main-looper Handler, then calls the observers. Because waitUntilPosition keeps each target in a
 * map, waits survive pause and adjust, and they only fire while the clock runs.
 */
package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A clock which runs on a fixed timeline based on the system clock (via [System.nanoTime]).
 *
 * Waiting continuations are resumed on the main thread.
 */
class MediaClock {

    /**
     * The setter returns early on an unchanged value, so repeated stop() or pause() calls neither
     * repost callbacks nor notify observers.
     */
    var timeOffset = Long.MAX_VALUE
        private set(value) {
            if (value == field)
                return
            field = value
            updateCallbacks()
            notifyObservers()
        }
    private var pausedPosition = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val continuations = hashMapOf<Continuation<Unit>, Long>()
    private val observers = mutableSetOf<() -> Unit>()

    fun position(nanoTime: Long = System.nanoTime()): Long {
        return if (timeOffset == Long.MAX_VALUE)
            pausedPosition
        else
            (nanoTime - timeOffset) / 1_000_000
    }

    fun start() {
        pausedPosition = 0
        timeOffset = System.nanoTime()
    }

    fun stop() {
        pausedPosition = 0
        timeOffset = Long.MAX_VALUE
    }

    fun pause() {
        pausedPosition = position()
        timeOffset = Long.MAX_VALUE
    }

    fun unpause() {
        // Back-dates the offset by the paused position. For example, paused at 1500 ms, the offset
        // becomes now minus 1_500_000_000 ns, so position() resumes at 1500.
        val timeOffset = System.nanoTime() - 1_000_000 * pausedPosition
        pausedPosition = 0
        this.timeOffset = timeOffset
    }

    fun adjust(timeOffset: Long) {
        pausedPosition = 0
        this.timeOffset = timeOffset
    }

    fun addObserver(observer: () -> Unit) {
        observers += observer
    }

    fun removeObserver(observer: () -> Unit) {
        observers -= observer
    }

    suspend fun waitUntilPosition(position: Long) {
        suspendCancellableCoroutine<Unit> { cont ->
            continuations[cont] = position
            registerCallback(cont, position)
            cont.invokeOnCancellation {
                continuations.remove(cont)
                updateCallbacks()
            }
        }
    }

    private fun updateCallbacks() {
        // A null token removes every posted callback. If the clock is stopped, registerCallback
        // posts nothing, so waits stay suspended until the clock runs again.
        handler.removeCallbacksAndMessages(null)
        for ((cont, position) in continuations) {
            registerCallback(cont, position)
        }
    }

    private fun registerCallback(cont: Continuation<Unit>, position: Long) {
        if (timeOffset == Long.MAX_VALUE)
            return
        // Converts the nanoTime-based offset to milliseconds and treats it as the same base that
        // postAtTime expects for uptimeMillis.
        val time = timeOffset / 1_000_000 + position // uptimeMillis
        handler.postAtTime({
            continuations.remove(cont)
            cont.resume(Unit)
        }, time)
    }

    private fun notifyObservers() {
        for (observer in observers) {
            observer()
        }
    }
}
