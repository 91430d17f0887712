/*
 * Drives a color LED by writing register commands to a sysfs control file through a root shell.
 * Each turnOn or turnOff starts su and writes one echo command followed by exit. It then collects
 * the shell's stdout and waits for the process. Exceptions are printed and swallowed, so callers
 * never see a failure.
 */
package com.melnetix.androidplayer

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader

internal class ColorLedSh1032 : ColorLed {

    override fun turnOn(hue: ColorLedHue) {
        val cmd = getHueCommand(hue)
        // The CMD constants only choose a branch; the value written is the literal in each echo
        // string, e.g. MAGENTA writes 0x16 while CMD_MAGENTA is 0x10.
        when (cmd) {
            CMD_RED -> runSuCommand("echo w 0x04 > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_GREEN -> runSuCommand("echo w 0x05 > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_BLUE -> runSuCommand("echo w 0x06 > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_YELLOW -> runSuCommand("echo w 0x14 > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_CYAN -> runSuCommand("echo w 0x0d > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_MAGENTA -> runSuCommand("echo w 0x16 > ./sys/devices/platform/led_con_h/zigbee_reset")
            CMD_WHITE -> runSuCommand("echo w 0x07 > ./sys/devices/platform/led_con_h/zigbee_reset")
        }
    }

    override fun turnOff() {
        runSuCommand("echo w 0x02 > ./sys/devices/platform/led_con_h/zigbee_reset")
    }

    /**
     * Sends the command and then exit, so the shell ends after one command. Only stdout is
     * collected, each line followed by a space: output lines a and b give "a b ".
     */
    fun runSuCommand(command: String):String {
        var returnString = ""
        try {
            val process = Runtime.getRuntime().exec("su")
            val tmpOut = DataOutputStream(process.outputStream)
            tmpOut.writeBytes( command + "\n")
            tmpOut.writeBytes("exit\n")
            tmpOut.flush()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var read: String?
            val outputBuffer = StringBuffer()

            // readLine returns null at end of stream, which arrives once the shell has exited.
            while(null != reader.readLine().also { read = it }) {
                outputBuffer.append("$read ")
            }

            returnString = outputBuffer.toString()
            reader.close()
            // The shell has exited at end of stream; waiting for it reaps the process.
            process.waitFor()

            // Closed in its own try so a failure here does not discard the output already
            // collected.
            try {
                tmpOut.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return returnString
    }

    private fun getHueCommand(hue: ColorLedHue): Int =
        when (hue) {
            ColorLedHue.RED     -> CMD_RED
            ColorLedHue.GREEN   -> CMD_GREEN
            ColorLedHue.BLUE    -> CMD_BLUE
            ColorLedHue.YELLOW  -> CMD_YELLOW
            ColorLedHue.CYAN    -> CMD_CYAN
            ColorLedHue.MAGENTA -> CMD_MAGENTA
            ColorLedHue.WHITE   -> CMD_WHITE
        }

    companion object {
        private const val CMD_RED     = 0x04
        private const val CMD_GREEN   = 0x05
        private const val CMD_BLUE    = 0x06
        private const val CMD_CYAN    = 0x0D
        private const val CMD_MAGENTA = 0x10
        private const val CMD_YELLOW  = 0x0E
        private const val CMD_WHITE   = 0x07

        /**
         * The relative path is resolved against the process working directory.
         */
        fun detect(): Boolean = File("./sys/devices/platform/led_con_h/zigbee_reset").exists()
    }
}
