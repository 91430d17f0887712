/*
 * Passes each alarm firing time straight to the player's screen-on handler.
 */
package com.melnetix.androidplayer

import java.time.Instant

class ScreenOnAlarm(private val player: Player) : (Instant) -> Unit {
    override fun invoke(time: Instant) {
        player.onScreenOnAlarm(time)
    }

}
