/*
 * Turns IO sensor X-Talk commands into on/off events: shortPayload 0 means ON, 1 means OFF, and
 * any other payload is an error. handleXTalkCommand compares each translation with the inherited
 * latestValue. It posts the callback only when that value changes, so repeated identical readings
 * stay silent.
 */
package com.melnetix.androidplayer


class NexmosphereIOSensor(
    portName: String,
    private val callback: IOSensorCallback? = null
) : NexmosphereDevice(portName) {

    interface IOSensorCallback { fun onIOSensorValue(value: Boolean) }

    override fun handleXTalkCommand(command: XTalkCommand, line: String) {
        // Only react when the translated value changes
        val curr = translateIOSensorCommand(command)
        // A null from an unknown payload is stored too, so after an error the next valid reading
        // fires again even if it matches the one before the error.
        if (curr != latestValue) {
            latestValue = curr

            // Same translation as curr, so translated always equals the value just stored in latestValue.
            val translated = translateIOSensorCommand(command)
            if (translated == true) {
                // The callback runs later through handler.post, not inside this call.
                handler.post { callback?.onIOSensorValue(true) }
                AppLog.info("IO Sensor Command ${line.trim()} Translation: ON")
            } else if (translated == false) {
                handler.post { callback?.onIOSensorValue(false) }
                AppLog.info("IO Sensor Command ${line.trim()} Translation: OFF")
            } else {
                AppLog.error("IO Sensor Command ${line.trim()} Translation: ERROR")
            }
        }
    }

    // ===== Translation =====
    private fun translateIOSensorCommand(c: XTalkCommand): Boolean? =
        when (c.shortPayload) {
            0 -> true
            1 -> false
            else -> null
        }
}
