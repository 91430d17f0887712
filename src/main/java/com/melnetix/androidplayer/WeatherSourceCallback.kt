/*
 * Forwards each invocation to the player's weather-change handler.
 */
package com.melnetix.androidplayer

class WeatherSourceCallback(private val player: Player) : () -> Unit {
    override fun invoke() {
        player.onWeatherChanged()
    }
}
