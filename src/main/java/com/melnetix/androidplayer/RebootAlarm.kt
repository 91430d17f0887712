/*
 * Passes each alarm firing time straight to the player's reboot alarm handler.
 */
package com.melnetix.androidplayer

import java.time.Instant

class RebootAlarm(private val player: Player) : (Instant) -> Unit {
    override fun invoke(time: Instant) {
        player.onRebootAlarm(time)
    }

}
