/*
 * Holds the key code of a key press that acts as a trigger, equal by key code.
 */
package com.melnetix.androidplayer

data class KeyPressTrigger(
    val keyCode: Int,
)
