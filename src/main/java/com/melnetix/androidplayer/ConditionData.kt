/*
 * Holds the audience, remote flags and weather that condition checks read.
 */
package com.melnetix.androidplayer

data class ConditionData (
    val audience: Audience? = null,
    val remote: Map<Int, Boolean> = emptyMap(),
    val weather: Map<WeatherLocation, Weather> = emptyMap()
)
