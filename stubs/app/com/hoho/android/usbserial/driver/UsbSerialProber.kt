// Stands in for UsbSerialProber of usb-serial-for-android, which the package
// registry does not serve. Written from the app's calls: every device is driven as a generic bulk
// transfer device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/**
 * Finds the serial ports of a USB device: one port for each interface that has both a bulk IN and
 * a bulk OUT endpoint.
 */
class UsbSerialProber {

    /**
     * Returns null when no interface of the device has a bulk endpoint pair.
     */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        // Any bulk pair counts, where the library takes only devices its probe table lists by
        // vendor and product ID.
        val ports = (0 until device.interfaceCount).mapNotNull { i ->
            probeInterface(device.getInterface(i))
        }
        return if (ports.isEmpty()) null else UsbSerialDriver(ports)
    }

    private fun probeInterface(usbInterface: UsbInterface): UsbSerialPort? {
        // The first bulk endpoint of each direction is used.
        val readEndpoint = usbInterface.bulkEndpoint(UsbConstants.USB_DIR_IN) ?: return null
        val writeEndpoint = usbInterface.bulkEndpoint(UsbConstants.USB_DIR_OUT) ?: return null
        return UsbSerialPort(usbInterface, readEndpoint, writeEndpoint)
    }

    private fun UsbInterface.bulkEndpoint(direction: Int): UsbEndpoint? =
        (0 until endpointCount)
            .map { getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

    companion object {
        private val defaultProber = UsbSerialProber()

        fun getDefaultProber(): UsbSerialProber = defaultProber
    }
}
