// Stands in for UsbSerialPort of usb-serial-for-android, which the package
// registry does not serve. Written from the app's calls as a generic bulk transfer port.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable
import java.io.IOException

/**
 * One USB interface used as a serial line: bytes go out on its bulk OUT endpoint and come in on
 * its bulk IN endpoint.
 */
class UsbSerialPort(
    private val usbInterface: UsbInterface,
    val readEndpoint: UsbEndpoint,
    private val writeEndpoint: UsbEndpoint
) : Closeable {

    private lateinit var connection: UsbDeviceConnection

    /**
     * Takes over the connection, which close() closes again.
     */
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection) {
        this.connection = connection
        if (!connection.claimInterface(usbInterface, true)) {
            throw IOException("Cannot claim USB interface ${usbInterface.id}")
        }
    }

    /**
     * Sends the line settings as a CDC SET_LINE_CODING request to the port's interface. The
     * constants below are already the values of that request's fields.
     */
    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val lineCoding = byteArrayOf(
            // dwDTERate, little endian
            (baudRate and 0xff).toByte(),
            (baudRate shr 8 and 0xff).toByte(),
            (baudRate shr 16 and 0xff).toByte(),
            (baudRate shr 24 and 0xff).toByte(),
            stopBits.toByte(),
            parity.toByte(),
            dataBits.toByte()
        )
        // Every port gets the CDC request, where the library sends each non-CDC chip its own
        // vendor requests.
        val result = connection.controlTransfer(
            SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, usbInterface.id,
            lineCoding, lineCoding.size, CONTROL_TIMEOUT)
        if (result < 0) {
            throw IOException("Setting line parameters failed")
        }
    }

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int) {
        if (connection.bulkTransfer(writeEndpoint, src, src.size, timeout) < 0) {
            throw IOException("Write of ${src.size} bytes failed")
        }
    }

    /**
     * Returns the number of bytes read into dest, or 0 when nothing arrived within timeout
     * milliseconds.
     */
    fun read(dest: ByteArray, timeout: Int): Int {
        val length = connection.bulkTransfer(readEndpoint, dest, dest.size, timeout)
        // bulkTransfer gives a negative value on timeout.
        return if (length < 0) 0 else length
    }

    override fun close() {
        connection.releaseInterface(usbInterface)
        connection.close()
    }

    companion object {
        // Values of the CDC line coding fields bDataBits, bCharFormat and bParityType.
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0

        // Class request to an interface, host to device
        private const val SET_LINE_CODING_REQUEST_TYPE = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val CONTROL_TIMEOUT = 5000
    }
}
