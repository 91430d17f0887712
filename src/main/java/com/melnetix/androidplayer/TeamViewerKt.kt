@file:JvmName("TeamViewerKt")

package com.melnetix.androidplayer

/**
 * What to do when TeamViewer reports that it is ready, or null for nothing.
 *
 * This version of the app has no component that watches TeamViewer (its remote access option and
 * accessibility service are not available), so nothing calls it here: startTeamViewer then waits
 * until the player is brought back to the foreground otherwise.
 */
private var teamViewerReadyCallback: (() -> Unit)? = null

/**
 * Sets the callback run when TeamViewer is ready, replacing any earlier one; null removes it.
 */
fun onTeamViewerReady(callback: (() -> Unit)?) {
    teamViewerReadyCallback = callback
}
