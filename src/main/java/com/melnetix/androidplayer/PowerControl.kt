package com.melnetix.androidplayer

/**
 * Provides hardware and software specific power control actions
 */
interface PowerControl {
    /**
     * Determines screen power state
     */
    suspend fun screenPower(): ScreenPower

    /**
     * Turns screen on
     */
    fun screenOn()

    /**
     * Turns screen off
     */
    fun screenOff()

    /**
     * The valid brightness range depends on the implementation.
     */
    suspend fun getBrightness(): Int

    /**
     * The level should use the same scale that getBrightness returns.
     */
    suspend fun setBrightness(level: Int)

    /**
     * Reboots device
     *
     * @return rebooting possible
     */
    fun reboot(): Boolean
}
