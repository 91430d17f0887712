/*
 * Holds coordinates with an optional label, and prints the label or else seven-decimal
 * coordinates.
 */
package com.melnetix.androidplayer

data class WeatherLocation(
	val latitude: Double,
	val longitude: Double,
	val label: String? = null)
{
	override fun toString() = label ?: "%.7f, %.7f".format(latitude, longitude)
}
