// Stands in for the far end of a USB serial line: the device wired to a USB serial adapter. What
// the player writes to the line reaches receive(); what the device sends waits for the player's read.
package serialdevice

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

abstract class SerialDevice {
    private val output = LinkedBlockingQueue<Byte>()
    private val input = ByteArrayOutputStream()

    /**
     * Everything the player wrote to the device so far, as ASCII.
     */
    val received: String
        get() = synchronized(input) { input.toString(Charsets.US_ASCII) }

    /**
     * The player's write: the device takes the bytes in.
     */
    fun write(bytes: ByteArray) {
        synchronized(input) { input.write(bytes) }
        receive(bytes)
    }

    /**
     * The player's read: waits up to timeout ms for a byte the device sent, then takes what else
     * has come, up to length bytes. Gives -1 when nothing came.
     */
    fun read(buffer: ByteArray, length: Int, timeout: Int): Int {
        var count = 0
        var next = output.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
        while (next != null) {
            buffer[count++] = next
            next = if (count < length) output.poll() else null
        }
        return if (count == 0) -1 else count
    }

    protected fun send(text: String) {
        text.toByteArray(Charsets.US_ASCII).forEach(output::add)
    }

    /**
     * Called with each write of the player.
     */
    protected abstract fun receive(bytes: ByteArray)
}
