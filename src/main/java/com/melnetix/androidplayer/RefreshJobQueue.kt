/*
 * Runs refresh actions one at a time on the given scope, with at most one running and one waiting.
 * Calls to launch that arrive while a waiter is still active share that waiter's Job.
 * cancelAllAndLaunch cancels both jobs and starts its action only after they have finished.
 */
package com.melnetix.androidplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RefreshJobQueue(private val scope: CoroutineScope) {

    private var queuedJob: Job? = null
    private var currentJob: Job? = null

    fun launch(action: suspend CoroutineScope.() -> Unit): Job {
        // While a waiter is active, its Job is returned and this action is dropped. For example,
        // three calls during a running refresh yield one follow-up run of the first caller's
        // action.
        if (queuedJob?.isActive != true) {
            queuedJob = scope.launch(start = CoroutineStart.LAZY) {
                currentJob?.join()
                // The waiter slot is cleared before its action starts, so a launch arriving during
                // the run queues a new follow-up instead of joining this one.
                queuedJob = null
                currentJob = scope.launch(start = CoroutineStart.LAZY, block = action)
                currentJob!!.join()
            }
            queuedJob!!.start()
        }
        return queuedJob!!
    }

    fun cancelAllAndLaunch(action: suspend CoroutineScope.() -> Unit): Job {
        queuedJob?.cancel()
        currentJob?.cancel()
        val previousQueuedJob = queuedJob
        val previousCurrentJob = currentJob
        queuedJob = null
        // Cancellation is cooperative, so the new action first joins both old jobs and never
        // overlaps them. It becomes currentJob, so a later launch waits for it.
        currentJob = scope.launch(start = CoroutineStart.LAZY) {
            previousQueuedJob?.join()
            previousCurrentJob?.join()
            action()
        }
        currentJob!!.start()
        return currentJob!!
    }
}
