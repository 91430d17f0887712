/*
 * Turns light sensor X-Talk commands into on/off events: shortPayload 3 means ON, 0 means OFF, and
 * any other payload is an error. The translation is checked against the inherited latestValue. The
 * callback is posted on handler only when the value changes, so a steady light level reports once.
 */
package com.melnetix.androidplayer


class NexmosphereLightSensor(
    portName: String,
    private val callback: LightSensorCallback? = null
) : NexmosphereDevice(portName) {

    interface LightSensorCallback { fun onLightSensorValue(value: Boolean) }

    override fun handleXTalkCommand(command: XTalkCommand, line: String) {
        // Only react when the translated value changes
        val curr = translateLightSensorCommand(command)
        // Example: a payload of 3 after 0 gives true against a stored false, so true is stored and
        // onLightSensorValue(true) is posted. A second 3 does nothing.
        if (curr != latestValue) {
            latestValue = curr

            // Recomputes curr's value; translated always matches latestValue here.
            val translated = translateLightSensorCommand(command)
            if (translated == true) {
                handler.post { callback?.onLightSensorValue(true) }
                AppLog.info("Light Sensor Command ${line.trim()} Translation: ON")
            } else if (translated == false) {
                handler.post { callback?.onLightSensorValue(false) }
                AppLog.info("Light Sensor Command ${line.trim()} Translation: OFF")
            } else {
                AppLog.error("Light Sensor Command ${line.trim()} Translation: ERROR")
            }
        }
    }

    // ===== Translation =====
    private fun translateLightSensorCommand(c: XTalkCommand): Boolean? =
        when (c.shortPayload) {
            0 -> false
            3 -> true
            else -> null
        }
}
