/*
 * Forwards each invocation to the player's sync-team playback update handler.
 */
package com.melnetix.androidplayer

class SyncTeamPlaybackCallback(private val player: Player) : () -> Unit {
    override fun invoke() {
        player.onSyncTeamPlaybackUpdate()
    }
}
