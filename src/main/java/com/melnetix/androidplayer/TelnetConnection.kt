/*
 * Serves one client socket on its own thread: a loop prints a prompt, reads a line and dispatches
 * it to the wrapped TelnetOps, writing usage or status text back. It ends on exit, end of stream
 * or an I/O error, then closes the socket and reports itself through onClosed. Calling close()
 * from another thread makes the blocked read fail, which ends the loop.
 */
package com.melnetix.androidplayer

import java.io.Closeable
import java.io.IOException
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

internal class TelnetConnection(
    private val socket: Socket,
    ops: TelnetOps,
    private val onClosed: (TelnetConnection) -> Unit
) : Closeable {
    private val reader = socket.getInputStream().bufferedReader()
    private val writer = socket.getOutputStream().bufferedWriter()
    private val ops = MainThreadTelnetOps(ops)

    init {
        // Disables Nagle's algorithm so short prompts and replies go out without delay.
        socket.tcpNoDelay = true
        thread(
            name = "TelnetConnection",
            isDaemon = false,
            start = true,
            contextClassLoader = null,
            priority = 0,
            block = ::connectionLoop
        )
    }

    override fun close() {
        socket.close()
    }

    private fun connectionLoop() {
        try {
            writer.write("Acme Player App 1.19.4\n")
            // Output is flushed only here, so a command's reply reaches the client together with
            // the next prompt.
            do {
                writer.write("> ")
                writer.flush()
            } while (reader.readLine()?.let(::processCommand) == true)
        } catch (e: IOException) {
            // After close() the failed read is expected, so only errors on a still-open socket are
            // logged.
            if (!socket.isClosed) {
                AppLog.warn("Telnet connection error: ${e.message}")
            }
        } finally {
            socket.close()
            onClosed(this)
        }
    }

    private fun processCommand(line: String): Boolean {
        // Trimming and then splitting on runs of whitespace turns "  volume  20 " into ["volume",
        // "20"] and a blank line into [""].
        val args = line.trim().split("\\s+".toRegex())
        when (args[0]) {
            "" -> return true
            "exit" -> return false
            "volume" -> args.getOrNull(1)?.toIntOrNull()?.let {
                ops.setVolume(it)
                return true
            } ?: writer.write("Usage: volume VALUE\n")
            "screen" -> when (args.getOrNull(1)) {
                "on" -> ops.screenOn()
                "off" -> ops.screenOff()
                "status" -> writeScreenStatuses(runBlocking { ops.screenStatuses() })
                else -> writer.write("Usage: screen {on|off|status}\n")
            }
            "kiosk" -> when (args.getOrNull(1)) {
                "lock" -> ops.lockKiosk()
                "unlock" -> ops.unlockKiosk()
                "status" -> writer.write("${ops.kioskLockStatus()}\n")
                else -> writer.write("Usage: kiosk {lock|unlock|status}\n")
            }
            "provoke" -> when (args.getOrNull(1)) {
                "crash" -> ops.provokeCrash()
                "native-crash" -> ops.provokeNativeCrash()
                "anr" -> ops.provokeAnr()
                else -> writer.write("Usage: provoke {crash|native-crash|anr}\n")
            }
            else -> writer.write("${args[0]}: Unknown command\n")
        }
        return true
    }

    /**
     * Writes one line per status: the power word, then only the non-null fields, e.g. ON with
     * volume 20 gives "on volume=20".
     */
    private fun writeScreenStatuses(statuses: List<ScreenStatus>) {
        statuses.forEach { status ->
            writer.write(when (status.power) {
                ScreenPower.ON -> "on"
                ScreenPower.OFF -> "off"
                ScreenPower.UNKNOWN -> "unknown"
            })
            status.input?.let { writer.write(" input=$it") }
            status.aspect?.let { writer.write(" aspect=$it") }
            status.volume?.let { writer.write(" volume=$it") }
            status.mute?.let { writer.write(" mute=$it") }
            writer.write("\n")
        }
    }
}
