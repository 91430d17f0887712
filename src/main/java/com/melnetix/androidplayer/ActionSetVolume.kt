/*
 * volume comes from the required "volume" key and reaches setVolume without a range check.
 */
package com.melnetix.androidplayer

data class ActionSetVolume(val volume: Int) : Action()
