// Stands in for the signage server, which schedules and commands the players and can't be had
// here: okhttp's MockWebServer on loopback, serving the paths the player uses from a folder.
//
// Folder layout (in a served .xml, .json or .html file "${server}" is replaced by the server's URL,
// "${time+N}" by the local time N seconds after it is served, HH:mm:ss, and "${name}" by the URL
// given for that name, such as that of the Seemetrix stand-in):
//   sequences/{playerId}.xml   the sequence of a player; 404 without one, 204 for its own serial
//   portals/{playerId}.xml     the portal of a player
//   files/...                  content and portal files, at {server}/files/...
//   actions/{playerId}.json    an action list (README) that answers the next express status, once
//   websocket/{playerId}.json  a JSON array of WebSocket messages, sent when the player's WebSocket is
//                              open (at once, or within 100 ms of the file appearing): each
//                              {"id": "1", "message": "<action list as a JSON string>"} or
//                              {"id": "2", "type": "remote_control_start"}
//   conditions.json            remote condition values: {"12": true, ...}
//   weather/{lat},{lng}.json   the current weather at a location, with seven decimals as the player
//                              asks for it: weather/52.5200000,13.4050000.json
//   received/                  every POST body and every WebSocket message the player sends
package signageserver

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SignageServer(private val folder: File, private val urls: Map<String, String> = emptyMap()) : Closeable {
    private val server = MockWebServer()
    private val received = File(folder, "received")
    private var receivedCount = 0
    private val sockets = mutableMapOf<WebSocket, String>()
    private val poller = Executors.newSingleThreadScheduledExecutor { Thread(it, "SignageServer").apply { isDaemon = true } }

    /**
     * The server URL the player is given, without a trailing slash.
     */
    val url: String
        get() = server.url("/").toString().trimEnd('/')

    fun start(): SignageServer {
        received.mkdirs()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        poller.scheduleWithFixedDelay({
            synchronized(sockets) { sockets.forEach { (socket, playerId) -> sendQueued(socket, playerId) } }
        }, 100, 100, TimeUnit.MILLISECONDS)
        return this
    }

    /**
     * Closes the players' WebSockets, as a server going away does.
     */
    fun closeSockets() {
        synchronized(sockets) { sockets.keys.forEach { it.close(1001, "Server going away") } }
    }

    override fun close() {
        poller.shutdownNow()
        // Open player sockets would keep the server from shutting down.
        closeSockets()
        server.shutdown()
    }

    private fun respond(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val segments = requestUrl.pathSegments
        if (request.method == "POST") {
            record("${segments.joinToString("-")}.${extension(request.getHeader("Content-Type"))}", request.body.readByteArray())
        }
        return when (segments.firstOrNull()) {
            "update" -> respondUpdate(segments.drop(1), requestUrl.queryParameter("player_serial"))
            "files" -> serve(File(folder, segments.joinToString("/")))
            "websocket" -> MockResponse().withWebSocketUpgrade(PlayerSocket(segments[1]))
            "api" -> respondConditions(requestUrl.queryParameterValues("ids[]"))
            "current_weather" -> serve(File(folder, "weather/${requestUrl.queryParameter("lat")},${requestUrl.queryParameter("lng")}.json"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun respondUpdate(segments: List<String>, playerSerial: String?): MockResponse {
        val (kind, playerId) = segments.takeIf { it.size == 2 } ?: return MockResponse().setResponseCode(404)
        return when (kind) {
            "sequence" -> {
                val sequence = File(folder, "sequences/$playerId.xml")
                val serial = sequence.takeIf { it.exists() }
                    ?.let { serialRegex.find(it.readText())?.groupValues?.get(1) }
                if (serial != null && serial == playerSerial) MockResponse().setResponseCode(204) else serve(sequence)
            }
            "portal" -> serve(File(folder, "portals/$playerId.xml"))
            // The queued actions are answered once.
            "actions" -> File(folder, "actions/$playerId.json").let { queued ->
                val response = if (queued.exists()) serve(queued) else MockResponse().setBody("[]")
                queued.delete()
                response
            }
            else -> MockResponse()
        }
    }

    private fun respondConditions(ids: List<String?>): MockResponse {
        val file = File(folder, "conditions.json")
        if (!file.exists()) return MockResponse().setResponseCode(404)
        val values = conditionRegex.findAll(file.readText()).associate { it.groupValues[1] to it.groupValues[2] }
        return MockResponse().setBody(ids.filterNotNull().filter { it in values }
            .joinToString(",", "{", "}") { "\"$it\":${values[it]}" })
    }

    private fun serve(file: File): MockResponse {
        if (!file.isFile) return MockResponse().setResponseCode(404)
        return if (file.extension in listOf("xml", "json", "html")) {
            val text = (urls + ("server" to url)).entries.fold(file.readText()) { text, (name, value) -> text.replace("\${$name}", value) }
            MockResponse().setBody(timeRegex.replace(text) {
                LocalTime.now().plusSeconds(it.groupValues[1].toLong()).truncatedTo(ChronoUnit.SECONDS).toString()
            })
        } else {
            MockResponse().setBody(okio.Buffer().write(file.readBytes()))
        }
    }

    @Synchronized
    private fun record(name: String, body: ByteArray) {
        receivedCount++
        File(received, "%03d-%s".format(receivedCount, name)).writeBytes(body)
    }

    private fun extension(contentType: String?) = when {
        contentType == null -> "bin"
        "xml" in contentType -> "xml"
        "jpeg" in contentType -> "jpg"
        "text" in contentType -> "txt"
        else -> "bin"
    }

    /**
     * Sends the messages queued for a player, each object of the file's array as one message.
     */
    private fun sendQueued(webSocket: WebSocket, playerId: String) {
        val queued = File(folder, "websocket/$playerId.json")
        if (!queued.exists()) return
        val text = queued.readText().replace("\${server}", url)
        queued.delete()
        try {
            (Parser.default().parse(StringBuilder(text)) as JsonArray<*>).forEach { webSocket.send((it as JsonObject).toJsonString()) }
        } catch (e: Exception) {
            System.err.println("SignageServer: cannot send ${queued.path}: $e")
        }
    }

    /**
     * Sends the player's queued messages while its WebSocket is open and records what it sends.
     */
    private inner class PlayerSocket(private val playerId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(sockets) {
                sockets[webSocket] = playerId
                sendQueued(webSocket, playerId)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(sockets) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(sockets) { sockets.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(sockets) { sockets.remove(webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@SignageServer) {
                File(received, "websocket-$playerId.txt").appendText(text + "\n")
            }
        }
    }

    private companion object {
        val serialRegex = Regex("""<sequence\b[^>]*\bserial="(\d+)"""")
        val conditionRegex = Regex(""""(\d+)"\s*:\s*(true|false)""")
        val timeRegex = Regex("""\$\{time\+(\d+)}""")
    }
}
