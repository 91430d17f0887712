/*
 * Holds a temperature and an integer state; toString returns format().
 */
package com.melnetix.androidplayer

data class Weather(
    val temperature: Float,
    val state: Int
) {
    override fun toString(): String {
        return format()
    }
}
