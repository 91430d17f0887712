// Stands in for a COLORLIGHT LED controller, which serves its HTTP API on port 8989 and can't be
// had here: okhttp's MockWebServer on the given loopback address, answering the calls the player
// makes under /api/ (power status, brightness, wakeup/sleep actions) from its own state.
package colorlight

import java.io.Closeable
import java.net.InetAddress
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ColorLightController(host: String) : Closeable {
    private val server = MockWebServer()

    @Volatile
    var poweredOn = true

    /**
     * Brightness on the controller's 0..255 scale.
     */
    @Volatile
    var brightness = 255

    /**
     * Each request as "METHOD /path body".
     */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                received += "${request.method} ${request.path} $body".trim()
                return when ("${request.method} ${request.path}") {
                    "GET /api/powerstatus.json" -> json("""{"powerstatus":${if (poweredOn) 1 else 0}}""")
                    "GET /api/brightnessandcolortemp.json" -> json("""{"brightness":$brightness,"colortemp":6500}""")
                    "PUT /api/brightness" -> value(body, "brightness")?.let { brightness = it.toInt(); json("{}") }
                    "POST /api/action" -> when (value(body, "command")) {
                        "wakeup" -> json("{}").also { poweredOn = true }
                        "sleep" -> json("{}").also { poweredOn = false }
                        else -> null
                    }
                    else -> MockResponse().setResponseCode(404)
                } ?: MockResponse().setResponseCode(400)
            }
        }
        server.start(InetAddress.getByName(host), 8989)
    }

    private fun json(text: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(text)

    /**
     * Finds the field with a pattern instead of parsing JSON, so only word-character values are
     * seen.
     */
    private fun value(body: String, name: String) =
        Regex(""""$name"\s*:\s*"?(\w+)"?""").find(body)?.groupValues?.get(1)

    override fun close() = server.shutdown()
}
