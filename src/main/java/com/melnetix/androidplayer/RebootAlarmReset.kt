package com.melnetix.androidplayer

/**
 * Reset reboot alarm listener.
 */
class RebootAlarmReset(private val player: Player) : (() -> Unit) {
    /**
     * Adapts the player's reboot alarm reset to a no-argument callback.
     */
    override fun invoke() {
        player.resetRebootAlarm()
    }

}
