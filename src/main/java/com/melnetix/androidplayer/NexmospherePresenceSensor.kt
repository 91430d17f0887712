/*
 * Converts presence sensor X-Talk commands into a distance figure, using the sensor model given at
 * construction. handleXTalkCommand passes each command to readDistance, which picks one lookup
 * table per model. XY11x, XY14x and XY17x read shortPayload, while XY240 and XY241 read
 * longPayload. No callback, log or latestValue update follows, so the result is discarded.
 */
package com.melnetix.androidplayer

class NexmospherePresenceSensor(
    private val model: NexmosphereSensorModel,
    portName: String
) : NexmosphereDevice(portName) {

    override fun handleXTalkCommand(command: XTalkCommand, line: String) {
        // Distance is computed but not used yet
        readDistance(model, command)
    }

    /**
     * Int.MIN_VALUE marks a model with no table. Each table returns Int.MAX_VALUE for a payload it
     * does not list, which keeps the two cases apart.
     */
    private fun readDistance(model: NexmosphereSensorModel, c: XTalkCommand): Int = when (model) {
        NexmosphereSensorModel.XY11x -> readDistanceXY11x(c)
        NexmosphereSensorModel.XY14x -> readDistanceXY14x(c)
        NexmosphereSensorModel.XY17x -> readDistanceXY17x(c)
        NexmosphereSensorModel.XY240 -> readDistanceXY240(c)
        // XY240 and XY241 share steps up to "Dz=06". After that, XY240 continues to "Dz=10" at
        // 250, while XY241 stops at "Dz=07" at 170.
        NexmosphereSensorModel.XY241 -> readDistanceXY241(c)
        else -> Int.MIN_VALUE
    }

    // Uses shortPayload
    private fun readDistanceXY11x(c: XTalkCommand): Int = when (c.shortPayload) {
        // A higher payload means a smaller distance: 10 gives 10 and 2 gives 80. Payloads of 0, 1
        // or above 10 fall to Int.MAX_VALUE.
        10 -> 10
        9  -> 15
        8  -> 20
        7  -> 25
        6  -> 30
        5  -> 40
        4  -> 50
        3  -> 60
        2  -> 80
        else -> Int.MAX_VALUE
    }

    // Uses shortPayload
    private fun readDistanceXY14x(c: XTalkCommand): Int = when (c.shortPayload) {
        // This uses the same payload steps scaled for XY14x. For example, payload 5 gives 80 and
        // payload 2 gives 150.
        10 -> 20
        9  -> 30
        8  -> 40
        7  -> 50
        6  -> 60
        5  -> 80
        4  -> 100
        3  -> 120
        2  -> 150
        else -> Int.MAX_VALUE
    }

    // Uses shortPayload
    private fun readDistanceXY17x(c: XTalkCommand): Int = when (c.shortPayload) {
        // For XY17x the range runs from 100 at payload 10 to 500 at payload 2.
        10 -> 100
        9  -> 125
        8  -> 150
        7  -> 175
        6  -> 200
        5  -> 250
        4  -> 300
        3  -> 400
        2  -> 500
        else -> Int.MAX_VALUE
    }

    // Uses longPayload
    private fun readDistanceXY240(c: XTalkCommand): Int = when (c.longPayload) {
        "Dz=XX" -> Int.MAX_VALUE
        "Dz=AB" -> 10
        "Dz=01" -> 25
        "Dz=02" -> 50
        "Dz=03" -> 75
        "Dz=04" -> 100
        "Dz=05" -> 125
        "Dz=06" -> 150
        "Dz=07" -> 175
        "Dz=08" -> 200
        "Dz=09" -> 225
        "Dz=10" -> 250
        else -> Int.MAX_VALUE
    }

    // Uses longPayload
    private fun readDistanceXY241(c: XTalkCommand): Int = when (c.longPayload) {
        "Dz=XX" -> Int.MAX_VALUE
        "Dz=AB" -> 10
        "Dz=01" -> 25
        "Dz=02" -> 50
        "Dz=03" -> 75
        "Dz=04" -> 100
        "Dz=05" -> 125
        "Dz=06" -> 150
        "Dz=07" -> 170
        else -> Int.MAX_VALUE
    }
}
