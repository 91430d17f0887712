/*
 * Drives a color LED through a native ioctl on the /dev/ledjni device node. Each public call opens
 * the node, sends its commands and closes it in a finally block, so no descriptor stays open
 * between calls. turnOn combines a side selector with a hue code and sends one ioctl per side,
 * while turnOff sends a single off command. The native library is loaded in the instance
 * initializer, before any ioctl can run.
 */
package com.melnetix.androidplayer

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor

internal class ColorLedSh1012 : ColorLed {

    @Throws(ErrnoException::class)
    override fun turnOn(hue: ColorLedHue): Unit = useDevice { file ->
        val cmd = getHueCommand(hue)
        // Bitwise or of side and hue: GREEN (2) gives 0xB2 for the left side and 0xA2 for the
        // right.
        ioctl(file, CMD_LEFT or cmd, 10)
        ioctl(file, CMD_RIGHT or cmd, 10)
    }

    @Throws(ErrnoException::class)
    override fun turnOff(): Unit = useDevice { file ->
        ioctl(file, CMD_OFF, 0)
    }

    /**
     * Closes the descriptor even when block throws; an ErrnoException from opening skips both
     * block and close.
     */
    @Throws(ErrnoException::class)
    private inline fun <R> useDevice(block: (FileDescriptor) -> R): R {
        val fd = openDevice()
        try {
            return block(fd)
        } finally {
            closeDevice(fd)
        }
    }

    @Throws(ErrnoException::class)
    private fun openDevice(): FileDescriptor =
        Os.open("/dev/ledjni", OsConstants.O_RDONLY or OsConstants.O_NOCTTY, 0)

    @Throws(ErrnoException::class)
    private fun closeDevice(fd: FileDescriptor) = Os.close(fd)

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

    /**
     * Implemented by the color_led_sh1012 native library loaded in init.
     */
    private external fun ioctl(fileDescriptor: FileDescriptor, command: Int, arg: Int): Boolean

    init {
        System.loadLibrary("color_led_sh1012")
    }

    companion object {
        private const val CMD_LEFT  = 0xB0
        private const val CMD_RIGHT = 0xA0
        private const val CMD_RED     = 1
        private const val CMD_GREEN   = 2
        private const val CMD_BLUE    = 3
        private const val CMD_CYAN    = 4
        private const val CMD_MAGENTA = 5
        private const val CMD_YELLOW  = 6
        private const val CMD_WHITE   = 7
        private const val CMD_OFF     = 0x99

        /**
         * Only checks that the node exists, not that it can be opened.
         */
        fun detect(): Boolean = File("/dev/ledjni").exists()
    }
}
