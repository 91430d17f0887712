/*
 * Tracks the USB serial adapters the app has permission to use, gives each of their ports a "COMn"
 * name, and opens a port by that name with 8 data bits, 1 stop bit and no parity. init must run
 * first: it gets the USB manager, registers a receiver for the device-ready and detach broadcasts,
 * and does a first scan. Each scan drops ports whose device is gone and adds the ports of newly
 * permitted devices to the shared name map. The file also provides a delimiter-based line reader
 * and a readable device label.
 */
package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import android.os.SystemClock

object SerialPorts {
    /**
     * Set by init; any scan or open before init throws, because the property is still
     * uninitialized.
     */
    private lateinit var usbManager: UsbManager

    private val prober = UsbSerialProber.getDefaultProber()
    private val ports = mutableMapOf<String, PortInfo>()

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateDevices()
        }
    }

    fun init(context: Context) {
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        registerUpdateReceiver(context)
        updateDevices()
    }

    fun open(portName: String, baudRate: Int): UsbSerialPort? {
        // Lookup uses the uppercased name, so "com1" finds "COM1"; nextPortName always creates
        // uppercase keys.
        val portInfo = ports[portName.uppercase()]

        if (portInfo == null) {
            AppLog.error("Cannot open serial port '$portName': Not connected")
            return null
        }

        val (device, portIndex) = portInfo
        val connection = usbManager.openDevice(device)

        if (connection == null) {
            AppLog.error("Cannot open serial port '$portName': Opening USB device failed")
            return null
        }

        // Probes the device again to get a driver, and the stored index picks the port within it.
        val portHandle = prober.probeDevice(device)!!.ports[portIndex]

        try {
            portHandle.open(connection)
            portHandle.setParameters(
                baudRate,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE
            )
        } catch (e: IOException) {
            AppLog.error("Cannot open serial port '$portName': $e")
            // Closing the port also closes its USB connection, so the device is free again.
            runCatching { portHandle.close() }
            return null
        }

        return portHandle
    }

    private fun updateDevices() {
        val devices = usbManager.deviceList

        removeDetached(devices)
        addAttached(devices)
    }

    private fun removeDetached(devices: HashMap<String, UsbDevice>) {
        // A port is dropped when its device name no longer appears in the current device list, so
        // all ports of one device go together.
        ports.entries.removeIf { (name, portInfo) ->
            (!devices.containsKey(portInfo.device.deviceName)).also { detached ->
                if (detached) {
                    AppLog.info("Serial port $name disconnected")
                }
            }
        }
    }

    private fun addAttached(devices: HashMap<String, UsbDevice>) {
        val portDeviceNames = ports.entries.map { it.value.device.deviceName }.toSet()

        for ((name, device) in devices) {
            // Devices that are already mapped are skipped, so a rescan never gives the same device
            // two sets of names.
            if (name in portDeviceNames) continue
            // Devices without permission get no name until a later scan finds the permission
            // granted.
            if (!usbManager.hasPermission(device)) continue

            // A device that the prober does not recognize yields zero ports and gets no name.
            val portCount = prober.probeDevice(device)?.ports?.size ?: 0

            repeat(portCount) {
                val portName = nextPortName()

                AppLog.info("Serial port $portName connected (${device.displayName()})")
                ports[portName] = PortInfo(device, it)
            }
        }
    }

    /**
     * Returns the lowest free number, so if COM1 to COM3 exist and COM1 is removed, the next new
     * port gets COM1 again.
     */
    private fun nextPortName(): String {
        var number = 1

        while (true) {
            val portName = "COM$number"
            if (!ports.contains(portName)) {
                return portName
            }

            number++
        }
    }

    private fun registerUpdateReceiver(context: Context) {
        IntentFilter().apply {
            // Scans run only on this custom action and on detach; a plain attach broadcast starts
            // no scan.
            addAction("com.melnetix.androidplayer.actions.USB_DEVICE_READY")
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }.also { filter ->
            context.registerReceiver(updateReceiver, filter)
        }
    }

    private data class PortInfo(val device: UsbDevice, val portIndex: Int)
}

/**
 * Extension function to read lines from serial port.
 * Lines are split according to [delimiter].
 * The delimiter character itself is included to the result.
 * @param delimiter Byte used to split lines
 * @param timeout Timeout in milliseconds
 * @return Sequence of lines
 */
fun UsbSerialPort.readLines(delimiter: Byte, timeout: Int) = sequence {
    val lineBuffer = ArrayList<Byte>(64)
    // Each read fills at most one USB packet of the read endpoint.
    val readBuffer = ByteArray(readEndpoint.maxPacketSize)

    val timeoutTime = SystemClock.uptimeMillis() + timeout
    var timeLeft: Int

    // timeLeft is recomputed against a fixed deadline, so the timeout bounds the whole sequence
    // rather than each read; with a timeout of 1000 and 700 ms elapsed, the next read waits up to
    // 300 ms. Bytes after the last delimiter are never yielded.
    while (SystemClock.uptimeMillis().also { timeLeft = (timeoutTime - it).toInt() } < timeoutTime) {
        val readLen = read(readBuffer, timeLeft)

        for (i in 0 until readLen) {
            lineBuffer += readBuffer[i]

            if (readBuffer[i] == delimiter) {
                // A copy is yielded before the buffer is cleared, so the consumer keeps its line
                // after the buffer is reused.
                yield(lineBuffer.toByteArray())
                lineBuffer.clear()
            }
        }
    }
}

internal fun UsbDevice.displayName(): String {
    val manufacturer = manufacturerName?.trim()
    val product = productName?.trim()

    // Falls back to the vendor and product IDs as hex when either name is missing or blank; vendor
    // 1 and product 2 give "0001:0002".
    return if (manufacturer.isNullOrBlank() || product.isNullOrBlank()) {
        String.format("%04x:%04x", vendorId, productId)
    } else {
        "$manufacturer $product"
    }
}
