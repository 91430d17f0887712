package com.melnetix.androidplayer

/**
 * Status and brightness suspend; power on and off do not.
 */
interface ScreenControl {
    fun powerOn()
    fun powerOff()
    suspend fun status(): ScreenStatus
    suspend fun setBrightness(level: Int)
}
