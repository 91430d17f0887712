package com.melnetix.androidplayer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * What to do when TeamViewer is ready, or null for nothing.
 */
private var teamViewerReadyCallback: (() -> Unit)? = null

/**
 * TeamViewer is ready once it has taken the foreground from the player, that is when the app's
 * process stops after startTeamViewer launched it.
 */
private val teamViewerReadyObserver = object : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppInBackground() {
        // This runs on every ON_STOP while the observer is registered, not just the first one. The
        // callback stays until it is cleared with null.
        teamViewerReadyCallback?.invoke()
    }
}

/**
 * Sets the callback run when TeamViewer is ready, replacing any earlier one; null removes it.
 * Must be called on the main thread, like the process lifecycle it observes.
 */
fun onTeamViewerReady(callback: (() -> Unit)?) {
    teamViewerReadyCallback = callback
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    if (callback != null) {
        // This is called again each time a non-null callback is set. The lifecycle keeps a given
        // observer only once, so the callback never runs twice per stop.
        lifecycle.addObserver(teamViewerReadyObserver)
    } else {
        lifecycle.removeObserver(teamViewerReadyObserver)
    }
}
