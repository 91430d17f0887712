/*
 * Turns magnet sensor X-Talk commands into on/off events: shortPayload 3 means ON, 0 means OFF, 4
 * and 7 are ignored, and anything else is logged as an error. Each state handler posts the
 * callback only when latestValue differs, then stores the new state. Unlike the other sensors
 * here, errors never change latestValue.
 */
package com.melnetix.androidplayer


class NexmosphereMagnetSensor(
    portName: String,
    private val callback: MagnetSensorCallback? = null
) : NexmosphereDevice(portName) {

    interface MagnetSensorCallback { fun onMagnetSensorValue(value: Boolean) }

    override fun handleXTalkCommand(command: XTalkCommand, line: String) {
        when (translateMagnetSensorCommand(command)) {
            3 -> handleTrueValue(line)
            0 -> handleFalseValue(line)
            // Ignored payloads leave latestValue as it is, so a later 3 or 0 is compared with the
            // last ON/OFF state.
            4, 7 -> { /* ignored */ }
            else -> handleErrorValue(line, translateMagnetSensorCommand(command))
        }
    }

    private fun handleTrueValue(line: String) {
        // The value is stored after posting. A repeated 3 does nothing until a 0 has been seen.
        if (latestValue != true) {
            handler.post { callback?.onMagnetSensorValue(true) }
            AppLog.info("Magnet Sensor Command ${line.trim()} Translation: ON")
            latestValue = true
        }
    }

    private fun handleFalseValue(line: String) {
        if (latestValue != false) {
            handler.post { callback?.onMagnetSensorValue(false) }
            AppLog.info("Magnet Sensor Command ${line.trim()} Translation: OFF")
            latestValue = false
        }
    }

    private fun handleErrorValue(line: String, res: Int?) {
        // Only logs when res is neither 4 nor 7
        if (res != 4 && res != 7) {
            // This is logged at info level, not through AppLog.error.
            AppLog.info("Magnet Sensor Command ${line.trim()} Translation: ERROR")
        }
    }

    // ===== Translation =====
    private fun translateMagnetSensorCommand(c: XTalkCommand): Int? =
        when (c.shortPayload) {
            3 -> 3
            0 -> 0
            7 -> 7
            4 -> 4
            else -> null
        }
}
