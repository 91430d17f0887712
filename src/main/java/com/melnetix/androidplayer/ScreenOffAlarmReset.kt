/*
 * Clears the player's screen alarms, with the same call as the screen-on reset.
 */
package com.melnetix.androidplayer

class ScreenOffAlarmReset(private val player: Player) : () -> Unit {
    override fun invoke() {
        player.resetScreenAlarms()
    }

}
