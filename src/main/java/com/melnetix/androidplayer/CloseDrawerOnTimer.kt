/*
 * Timer callback that closes the player activity's sidebar drawer when it fires.
 */
package com.melnetix.androidplayer

internal class CloseDrawerOnTimer(private val activity: PlayerActivity) : (Timer) -> Unit {
    override fun invoke(timer: Timer) {
        activity.drawerLayout.close()
    }
}
