/*
 * A delegated Boolean property that, after each assignment, starts or stops the player's channel
 * playback based on the player's current state.
 */
package com.melnetix.androidplayer

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PlayEnabledObservable(
    initialValue: Boolean,
    private val player: Player
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Boolean,
        newValue: Boolean
    ) {
        // Old and new values are ignored, and this runs even when the same value is assigned
        // again.
        if (player.playEnabled && player.loaded && !player.stopped && !player.isSlave()) {
            player.channelPlayer.play()
        } else {
            player.channelPlayer.stop()
        }

    }
}
