// Stands in for the control service of Philips signage displays, which takes the display's serial
// control messages on TCP localhost:5000 and can't be had here. A message is [size] [control]
// [group] [command] [data...] [checksum], one per connection, where the checksum is the XOR of the
// bytes before it; as on the display, a message with a wrong checksum is dropped. Command 113 asks
// for the backlight state (answered with data 0 for on, 64 for off), command 114 switches it (data
// 1 on, 0 off).
package philips

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class PhilipsDisplayService : Closeable {
    private val serverSocket = ServerSocket(5000, 50, InetAddress.getLoopbackAddress())

    @Volatile
    var backlightOn = true

    init {
        thread(isDaemon = true) {
            while (!serverSocket.isClosed) {
                try {
                    serverSocket.accept().use(::serve)
                } catch (e: IOException) {
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val size = input.read()
        if (size <= 0) return
        val message = listOf(size) + input.readNBytes(size - 1).map { it.toInt() and 0xff }
        if (message.dropLast(1).reduce(Int::xor) != message.last()) return
        // Only 113 and 114 are handled, and no command is acknowledged, where the display answers
        // set commands with an acknowledgement.
        when (message[3]) {
            113 -> {
                val reply = listOf(6, 1, 1, 113, if (backlightOn) 0 else 64)
                socket.getOutputStream().write((reply + reply.reduce(Int::xor)).map(Int::toByte).toByteArray())
            }
            114 -> backlightOn = message[4] == 1
        }
    }

    override fun close() = serverSocket.close()
}
