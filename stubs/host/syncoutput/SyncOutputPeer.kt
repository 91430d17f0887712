// Stands in for the sync output peer, the outside system a player streams its playlist and
// playback state to, which can't be had here: okhttp's MockWebServer on loopback accepting the
// player's WebSocket at any path. It keeps what the player sends (the playlist JSON as text, the
// playback state and clock responses as binary) and can ask the player for its clock.
package syncoutput

import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class SyncOutputPeer : Closeable {
    private val server = MockWebServer()
    private var socket: WebSocket? = null

    /** The text messages received: the playlist JSON. */
    val texts = CopyOnWriteArrayList<String>()

    /** The binary messages received: type 3 playback states and type 2 clock responses. */
    val binaries = CopyOnWriteArrayList<ByteBuffer>()

    /** The URL the player is given as the sequence's sync output URL. */
    val url: String
        get() = server.url("/sync").toString().replaceFirst("http", "ws")

    fun start(): SyncOutputPeer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Sends a clock request (type 1) carrying the origin time in milliseconds at byte 8. */
    fun requestClock(originTimestamp: Double) {
        val buffer = ByteBuffer.allocate(16)
        buffer.putInt(0, 1)
        buffer.putDouble(8, originTimestamp)
        socket!!.send(buffer.toByteString())
    }

    override fun close() {
        socket?.close(1001, "Peer shutting down")
        server.shutdown()
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            texts += text
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            binaries += bytes.asByteBuffer()
        }
    }
}
