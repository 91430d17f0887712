/*
 * Clears the player's screen alarms, with the same call as the screen-off reset.
 */
package com.melnetix.androidplayer

class ScreenOnAlarmReset(private val player: Player) : () -> Unit {
    override fun invoke() {
        player.resetScreenAlarms()
    }

}
