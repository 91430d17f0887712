package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * A Nexmosphere device on a USB serial port, talking X-Talk at 115200 baud, 8N1. Lines such as
 * "X001A[3]\r\n" are read on a background thread and handed to handleXTalkCommand.
 */
open class NexmosphereDevice(portName: String) {

    /**
     * The last value a subclass derived from the commands; null until one is known.
     */
    protected var latestValue: Boolean? = null

    /**
     * handleXTalkCommand runs on the reading thread, so callbacks are posted here to run on the
     * main thread.
     */
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * Written by close on the caller's thread and read by the reading thread, so it must be
     * volatile.
     */
    @Volatile
    private var closed = false

    init {
        // A port that cannot be opened is logged by SerialPorts and the device stays silent.
        SerialPorts.open(portName, BAUD_RATE)?.let { port ->
            thread(name = "Nexmosphere $portName") {
                // use closes the port when the loop ends and also when a read throws, which ends
                // the thread.
                port.use {
                    // Each pass reads for READ_TIMEOUT ms, so close() takes effect within that time.
                    while (!closed) {
                        for (bytes in port.readLines(DELIMITER, READ_TIMEOUT)) {
                            // X-Talk is ASCII; the "\r" and the delimiter stay in the line until
                            // parseXTalkCommand trims them.
                            val line = bytes.toString(Charsets.US_ASCII)
                            handleXTalkCommand(parseXTalkCommand(line), line)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called for each line received, delimiter included, with the command parsed from it. A plain
     * device ignores them; the sensor subclasses translate them.
     */
    open fun handleXTalkCommand(command: XTalkCommand, line: String) {
    }

    /**
     * Stops reading; the port is closed by the reading thread.
     */
    fun close() {
        closed = true
    }

    /**
     * "X001A[3]" gives address 1 and short payload 3, "X001B[Dz=05]" gives address 1 and long
     * payload "Dz=05". A line in neither form gives a command with no address and no payload.
     */
    private fun parseXTalkCommand(line: String): XTalkCommand {
        // matchEntire needs the whole trimmed line to match, so any text before or after the
        // command gives XTalkCommand(null).
        val match = xTalkRegex.matchEntire(line.trim()) ?: return XTalkCommand(null)
        val (address, type, payload) = match.destructured
        // A short payload that is not a number, as in "X001A[ab]", gives a command with an address
        // and a null shortPayload.
        return if (type == "A") {
            // Cannot fail: the regex allows exactly three digits.
            XTalkCommand(address.toInt(), shortPayload = payload.toIntOrNull())
        } else {
            XTalkCommand(address.toInt(), longPayload = payload)
        }
    }

    companion object {
        private const val BAUD_RATE = 115200
        // Lines end with "\r\n"
        private const val DELIMITER: Byte = 0x0a
        private const val READ_TIMEOUT = 1000

        /**
         * The payload is greedy up to the last "]" of the line.
         */
        private val xTalkRegex = """X(\d{3})([AB])\[(.*)]""".toRegex()
    }
}
