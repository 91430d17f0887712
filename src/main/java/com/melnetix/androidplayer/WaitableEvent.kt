/*
 * A coroutine event. await suspends until signal, which latches the flag and wakes all waiters.
 * pulse wakes current waiters without latching, and reset only clears the flag.
 */
package com.melnetix.androidplayer

import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine

class WaitableEvent {
    var isSignaled: Boolean = false
        private set

    private val continuations = mutableListOf<Continuation<Unit>>()

    fun reset() {
        isSignaled = false
    }

    fun signal() {
        isSignaled = true
        continuations.forEach { it.resumeWith(Result.success(Unit)) }
        continuations.clear()
    }

    fun pulse() {
        // The list is emptied before any waiter resumes, so a waiter that awaits again is kept for
        // the next wake.
        val currentContinuations = continuations.toTypedArray()
        continuations.clear()
        currentContinuations.forEach { it.resumeWith(Result.success(Unit)) }
    }

    suspend fun await() {
        if (isSignaled) return

        return suspendCancellableCoroutine {
            continuations.add(it)
        }
    }
}
