/*
 * Forwards each argument-free invocation to the player's audience-change handler.
 */
package com.melnetix.androidplayer

class ConfigureAudienceDetector(private val player: Player) : () -> Unit {
    override fun invoke() {
        player.onAudienceChanged()
    }
}
