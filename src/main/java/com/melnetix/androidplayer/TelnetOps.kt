/*
 * Actions a telnet connection can run on the player; screenStatuses suspends, and the others are
 * plain calls.
 */
package com.melnetix.androidplayer

interface TelnetOps {
    suspend fun screenStatuses(): List<ScreenStatus>
    fun setVolume(volume: Int)
    fun screenOff()
    fun screenOn()
    fun lockKiosk()
    fun unlockKiosk()
    fun kioskLockStatus(): KioskLockStatus
    fun provokeCrash()
    fun provokeNativeCrash()
    fun provokeAnr()
}
