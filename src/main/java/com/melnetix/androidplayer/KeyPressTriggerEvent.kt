/*
 * Trigger event carrying a pressed key code, compared by that key code.
 */
package com.melnetix.androidplayer

data class KeyPressTriggerEvent(
    val keyCode: Int,
) : TriggerEvent()
