package com.melnetix.androidplayer

import java.time.Instant

class RebootAlarm(private val player: Player) : (Instant) -> Unit {
    /**
     * Passes the alarm instant to the player unchanged.
     */
    override fun invoke(p1: Instant) {
        player.onRebootAlarm(p1)
    }

}
