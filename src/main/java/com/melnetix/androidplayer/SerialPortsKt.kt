@file:JvmName("SerialPortsKt")

package com.melnetix.androidplayer

import android.hardware.usb.UsbDevice
import android.os.SystemClock

import com.hoho.android.usbserial.driver.UsbSerialPort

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
    val readBuffer = ByteArray(readEndpoint.maxPacketSize)

    // The timeout covers the whole sequence, not each read; the loop ends once it passes.
    val timeoutTime = SystemClock.uptimeMillis() + timeout
    var timeLeft: Int

    // timeLeft is updated before each check so each read waits only for the time remaining.
    while (SystemClock.uptimeMillis().also { timeLeft = (timeoutTime - it).toInt() } < timeoutTime) {
        val readLen = read(readBuffer, timeLeft)

        // Bytes after the last delimiter stay in lineBuffer and are dropped when time runs out.
        for (i in 0 until readLen) {
            lineBuffer += readBuffer[i]

            if (readBuffer[i] == delimiter) {
                yield(lineBuffer.toByteArray())
                lineBuffer.clear()
            }
        }
    }
}

internal fun UsbDevice.displayName(): String {
    val manufacturer = manufacturerName?.trim()
    val product = productName?.trim()

    return if (manufacturer.isNullOrBlank() || product.isNullOrBlank()) {
        // Falls back to vendor and product id in hex, for example "0403:6001".
        String.format("%04x:%04x", vendorId, productId)
    } else {
        "$manufacturer $product"
    }
}
