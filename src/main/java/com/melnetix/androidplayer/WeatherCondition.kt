/*
 * Pairs a location with a temperature range and a state; the defaults leave both unrestricted.
 */
package com.melnetix.androidplayer

data class WeatherCondition(
	val location: WeatherLocation,
	val temperatureFrom: Float = Float.NEGATIVE_INFINITY,
	val temperatureTo: Float = Float.POSITIVE_INFINITY,
	val state: Int = WEATHER_STATE_ANY)
