/*
 * Maps each screen operation onto the matching PowerControl call. The status it reports names the
 * ANDROID protocol, has empty params, and takes its power value from PowerControl.
 */
package com.melnetix.androidplayer

class ScreenControlAndroid(
    private val powerControl: PowerControl,
) : ScreenControl {

    override fun powerOn() {
        powerControl.screenOn()
    }

    override fun powerOff() {
        powerControl.screenOff()
    }

    override suspend fun status(): ScreenStatus {
        return ScreenStatus(
            protocol = ScreenProtocol.ANDROID,
            params = "",
            power = powerControl.screenPower(),
        )
    }

    override suspend fun setBrightness(level: Int) {
        powerControl.setBrightness(level)
    }
}
