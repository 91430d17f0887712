// Stands in for the Seemetrix audience measurement service, which counts the persons in front of a
// camera and can't be had here: okhttp's MockWebServer on loopback answering {url}/getPersons
// with the file persons.json of a folder, read anew on each request (404 while it is missing), e.g.
//   {"persons": [{"age": "young", "gender": "female"}, {"age": "adult", "gender": "male"}]}
// with age one of kids, young, adult, senior and gender male or female.
package seemetrix

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SeemetrixServer(private val folder: File) : Closeable {
    private val server = MockWebServer()

    /**
     * The service URL a sequence's audience detector is given, without a trailing slash.
     */
    val url: String
        get() = server.url("/").toString().trimEnd('/')

    fun start(): SeemetrixServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val persons = File(folder, "persons.json")
                return if (request.requestUrl?.encodedPath == "/getPersons" && persons.isFile)
                    MockResponse().setBody(persons.readText())
                else
                    MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() = server.shutdown()
}
