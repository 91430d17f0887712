/*
 * Checks, under Robolectric, that three emulated serial sensor devices plugged into the host USB
 * connection reach each sensor model as boolean callbacks, and that serial port names are given
 * out in plug-in order and reused after a detach. The first test sends short values to each device
 * and waits up to ten seconds for eight callbacks. It then runs the app a further 200 ms so that
 * any extra callback would show up before the exact lists are compared. The second test probes
 * which names open, removes one device through the USB manager shadow and broadcasts the detach so
 * the app frees its name.
 */
package com.melnetix.androidplayer

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import serialdevice.NexmosphereSensor

@RunWith(RobolectricTestRunner::class)
class SerialDeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the host app 20 ms at a time until the condition holds or 10 s of wall-clock time pass.
     * It checks once more at the end, so a condition met on the last step still returns true.
     */
    private fun runUntil(condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition() && System.nanoTime() < end) HostApplication.runFor(20)
        return condition()
    }

    @Test
    fun eachSensorModelTranslatesItsXTalkCommands() {
        val magnet = NexmosphereSensor().also { HostUsbDeviceConnection.plugIn(it) }
        val light = NexmosphereSensor().also { HostUsbDeviceConnection.plugIn(it) }
        val io = NexmosphereSensor().also { HostUsbDeviceConnection.plugIn(it) }
        // Indexes 0, 1 and 2 collect the magnet, light and I/O callbacks, in the order the sensors
        // are built below.
        val values = List(3) { mutableListOf<Boolean>() }
        // The devices were plugged in as magnet, light and I/O, so they hold COM1, COM2 and COM3.
        // The light sensor asks for "com2" in lower case and still gets its values, as the
        // expected lists show.
        val sensors = listOf(
            NexmosphereMagnetSensor("COM1", object : NexmosphereMagnetSensor.MagnetSensorCallback {
                override fun onMagnetSensorValue(value: Boolean) { values[0] += value }
            }),
            NexmosphereLightSensor("com2", object : NexmosphereLightSensor.LightSensorCallback {
                override fun onLightSensorValue(value: Boolean) { values[1] += value }
            }),
            NexmosphereIOSensor("COM3", object : NexmosphereIOSensor.IOSensorCallback {
                override fun onIOSensorValue(value: Boolean) { values[2] += value }
            }))
        try {
            // Magnet: 3 on, 0 off, 4 and 7 ignored, others an error that keeps the last state.
            listOf(3, 3, 4, 7, 9, 3, 0).forEach(magnet::sendShort)
            // Light: 3 on, 0 off, others an error that is remembered as the state.
            listOf(3, 1, 3, 0, 0).forEach(light::sendShort)
            // I/O: 0 on, 1 off.
            listOf(0, 0, 5, 0, 1).forEach(io::sendShort)
            // Eight is the total of the expected callbacks: 2 + 3 + 3.
            assertTrue(runUntil { values.sumOf { it.size } >= 8 })
            HostApplication.runFor(200)
            // Callbacks come only when the state changes. Magnet: 3 gives true, the second 3 and
            // the ignored 4 and 7 give nothing, 9 keeps true so the next 3 is silent, and 0 gives
            // false. Light: 3 gives true, 1 becomes the state, so the next 3 is a change and gives
            // true again, and 0 gives false once. I/O: 0 gives true, 5 clears it without a
            // callback, so the next 0 gives true, and 1 gives false.
            assertEquals(listOf(listOf(true, false), listOf(true, true, false), listOf(true, true, false)), values)
        } finally {
            // In finally, so the sensors are closed whether or not an assertion failed.
            sensors.forEach { it.close() }
        }
    }

    @Test
    fun portsAreNamedWhenReadyAndTheirNamesFreedOnDetach() {
        // A name counts as connected when SerialPorts.open returns a port. The port is closed at
        // once so that probing holds nothing open.
        fun connected(name: String) = SerialPorts.open(name, 9600)?.also { it.close() } != null
        val first = HostUsbDeviceConnection.plugIn(NexmosphereSensor())
        HostUsbDeviceConnection.plugIn(NexmosphereSensor())
        assertEquals(listOf(true, true, false), listOf(connected("COM1"), connected("COM2"), connected("COM3")))

        // Removing the device from the shadow only changes its list; the detach broadcast is what
        // the app reacts to, and idling the main looper delivers it.
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(first)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        shadowOf(Looper.getMainLooper()).idle()
        // COM2 keeps its name when the device before it leaves.
        assertEquals(listOf(false, true), listOf(connected("COM1"), connected("COM2")))

        // The new device takes the freed COM1 rather than COM3, so names fill the lowest free
        // number.
        HostUsbDeviceConnection.plugIn(NexmosphereSensor())
        assertEquals(listOf(true, true, false), listOf(connected("COM1"), connected("COM2"), connected("COM3")))
    }
}
