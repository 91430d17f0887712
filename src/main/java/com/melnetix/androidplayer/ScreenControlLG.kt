/*
 * Drives an LG display over a USB serial link at 9600 baud, with text commands addressed to a
 * numeric set ID. The constructor splits params into a port name and that ID, and every command
 * and expected reply is formatted from it. powerOn and powerOff start a coroutine on the main
 * scope that opens the port, resends the command up to 10 times on the IO dispatcher and logs the
 * outcome. status instead suspends its caller and returns a ScreenStatus. A semaphore shared by
 * all instances serialises these exchanges, so each one opens, uses and closes its port before the
 * next begins.
 */
package com.melnetix.androidplayer

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class ScreenControlLG(private val params: String) : ScreenControl {

    private val mainScope = MainScope()
    private val portName: String
    private val id: Int
    /**
     * Single-letter codes that start a reply and tell which query it answers; parseQueryResponse
     * rejects a line whose code differs.
     */
    private val queryPowerResponseCode = "a"
    private val queryInputResponseCode = "b"
    private val queryAspectResponseCode = "c"
    /**
     * Matches a whole reply such as "a 03 OK01x": group 1 is the reply code, group 2 the two
     * lowercase hex digits of the ID, group 3 the two hex digits of the value. Replies with NG or
     * uppercase hex don't match.
     */
    private val queryResponseRegex = """([a-z]) ([0-9a-f]{2}) OK([0-9a-f]{2})x""".toRegex()

    init {
        // For example, "ttyUSB0:3" gives port "ttyUSB0" and ID 3, while "ttyUSB0" or "ttyUSB0:x"
        // falls back to ID 1; parts after a second colon are ignored.
        val portNameAndId = params.split(":")
        portName = portNameAndId[0]
        id = portNameAndId.getOrNull(1)?.toIntOrNull() ?: 1
    }

    override fun powerOn() {
        // Returns at once, so the caller never learns whether the screen acknowledged; only the
        // log records it.
        mainScope.launch {
            semaphore.acquire()
            try {
                // If open returns null, the block is skipped with no log entry, and the outer
                // finally still releases the semaphore.
                SerialPorts.open(portName, 9600)?.let { port ->
                    withContext(Dispatchers.IO) {
                        try {
                            AppLog.info("Sending power on command to LG #$id on $portName...")
                            var successful = false
                            // Each of up to 10 attempts uses a 1000 ms timeout for the write and
                            // another for the read.
                            for (i in 0 until 10) {
                                port.write(powerOnCommand(), 1000)
                                val lines = port.readLines(DELIMITER, 1000)
                                // Only an exact byte match with the OK01 acknowledgement ends the
                                // loop; any other reply leads to a resend.
                                if (lines.any { it.contentEquals(powerOnResponse()) }) {
                                    successful = true
                                    break
                                }
                            }
                            if (successful) {
                                AppLog.info("Power on command sent")
                            } else {
                                AppLog.error("Power on command failed: No response from device")
                            }
                        } catch (e: IOException) {
                            AppLog.error("Power on command failed: $e")
                        } finally {
                            port.close()
                        }
                    }
                }
            } finally {
                semaphore.release()
            }
        }
    }

    override fun powerOff() {
        mainScope.launch {
            semaphore.acquire()
            try {
                SerialPorts.open(portName, 9600)?.let { port ->
                    withContext(Dispatchers.IO) {
                        try {
                            AppLog.info("Sending power off command to LG #$id on $portName...")
                            var successful = false
                            for (i in 0 until 10) {
                                port.write(powerOffCommand(), 1000)
                                val lines = port.readLines(DELIMITER, 1000)
                                // The NG00 reply built by powerAlreadyOffResponse also ends the
                                // loop as success.
                                if (lines.any { it.contentEquals(powerOffResponse()) || it.contentEquals(powerAlreadyOffResponse()) }) {
                                    successful = true
                                    break
                                }
                            }
                            if (successful) {
                                AppLog.info("Power off command sent")
                            } else {
                                AppLog.error("Power off command failed: No response from device")
                            }
                        } catch (e: IOException) {
                            AppLog.error("Power off command failed: $e")
                        } finally {
                            port.close()
                        }
                    }
                }
            } finally {
                semaphore.release()
            }
        }
    }

    override suspend fun status(): ScreenStatus {
        // Suspends until no other LG exchange holds the semaphore. An IOException from the queries
        // is not caught here; it reaches the caller after use closes the port and the finally
        // releases the semaphore.
        semaphore.acquire()
        try {
            var power: ScreenPower = ScreenPower.UNKNOWN
            var input: Int? = null
            var aspect: Int? = null
            // If open returns null, the result is UNKNOWN power with null input and aspect.
            SerialPorts.open(portName, 9600)?.use { port ->
                withContext(Dispatchers.IO) {
                    power = queryPower(port)
                    // Don't bother querying input and aspect if we're not powered on
                    if (power == ScreenPower.ON) {
                        input = queryInput(port)
                        aspect = queryAspect(port)
                    }
                }
            }
            return ScreenStatus(ScreenProtocol.LG, params, power, input, aspect)
        } finally {
            semaphore.release()
        }
    }

    // Does nothing for LG screens
    override suspend fun setBrightness(level: Int) {
    }

    /**
     * Resends up to 10 times until a line parses as a power reply for this ID. Any non-zero value
     * maps to ON: "a 03 OK01x" gives 1 and ON, "a 03 OK00x" gives 0 and OFF. After 10 failed
     * attempts it returns UNKNOWN.
     */
    private fun queryPower(port: UsbSerialPort): ScreenPower {
        var status: Int? = null
        for (i in 0 until 10) {
            port.write(queryPowerCommand(), 1000)
            val lines = port.readLines(DELIMITER, 1000)
            status = lines.firstNotNullOfOrNull { line -> parseQueryResponse(queryPowerResponseCode, line) }
            if (status != null) {
                break
            }
        }
        if (status == null) {
            AppLog.error("Querying power status for LG #$id on $portName failed")
            return ScreenPower.UNKNOWN
        }
        return if (status > 0) ScreenPower.ON else ScreenPower.OFF
    }

    /**
     * Makes a single attempt without retry, unlike queryPower, and returns the parsed hex value,
     * or null when no read line matches.
     */
    private fun queryInput(port: UsbSerialPort): Int? {
        port.write(queryInputCommand(), 1000)
        val lines = port.readLines(DELIMITER, 1000)
        val status = lines.firstNotNullOfOrNull { line -> parseQueryResponse(queryInputResponseCode, line) }
        if (status == null) {
            AppLog.error("Querying input for LG #$id on $portName failed")
        }
        return status
    }

    private fun queryAspect(port: UsbSerialPort): Int? {
        port.write(queryAspectCommand(), 1000)
        val lines = port.readLines(DELIMITER, 1000)
        val status = lines.firstNotNullOfOrNull { line -> parseQueryResponse(queryAspectResponseCode, line) }
        if (status == null) {
            AppLog.error("Querying aspect for LG #$id on $portName failed")
        }
        return status
    }

    /**
     * With ID 3 and code "a", "a 03 OK01x" yields groups "a", "03" and "01" and returns 1. "a 04
     * OK01x" returns null because 4 is not this ID, and any stray leading byte also gives null
     * since the whole line must match.
     */
    private fun parseQueryResponse(code: String, bytes: ByteArray): Int? {
        val string = bytes.toString(Charsets.US_ASCII)
        val match = queryResponseRegex.matchEntire(string) ?: return null
        if (match.groupValues[1] != code) return null
        if (match.groupValues[2].toIntOrNull(16) != id) return null
        return match.groupValues[3].toIntOrNull(16)
    }

    private fun powerOnCommand(): ByteArray {
        // The ID is written as two lowercase hex digits, so ID 10 gives "ka 0a 01\r"; the carriage
        // return ends the command.
        return "ka %02x 01\r".format(id).toByteArray()
    }

    private fun powerOffCommand(): ByteArray {
        return "ka %02x 00\r".format(id).toByteArray()
    }

    private fun powerOnResponse(): ByteArray {
        // Newline is not part of this
        return "a %02x OK01x".format(id).toByteArray()
    }

    private fun powerOffResponse(): ByteArray {
        // Newline is not part of this
        return "a %02x OK00x".format(id).toByteArray()
    }

    private fun powerAlreadyOffResponse(): ByteArray {
        // Newline is not part of this
        return "a %02x NG00x".format(id).toByteArray()
    }

    private fun queryPowerCommand(): ByteArray {
        // Uses the same ka command as power on and off but with value ff; its reply carries code a
        // and is read by queryPower.
        return "ka %02x ff\r".format(id).toByteArray()
    }

    private fun queryInputCommand(): ByteArray {
        // The reply to this xb command is expected with code b.
        return "xb %02x ff\r".format(id).toByteArray()
    }

    private fun queryAspectCommand(): ByteArray {
        // The reply to this kc command is expected with code c.
        return "kc %02x ff\r".format(id).toByteArray()
    }

    companion object {
        // Responses end with 'x'
        private const val DELIMITER: Byte = 0x78

        // Shared by all LG screens so only one serial exchange runs at a time
        private val semaphore = Semaphore(1)
    }
}
