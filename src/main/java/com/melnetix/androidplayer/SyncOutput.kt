/*
 * Keeps one WebSocket open to a sync peer and reconnects 15 seconds after any close or failure. It
 * pushes the current playlist as JSON and the playback state as a 24-byte binary packet. The
 * public update methods cache the latest sequence and state, and send them only while connected
 * and only when they changed; every open resends both cached values. Listener callbacks are
 * funnelled through mainScope, where a check against currentWebSocket drops events from sockets
 * that have been replaced. A Wi-Fi lock is held while a connection is up, and incoming clock
 * requests are answered with a three-timestamp clock response.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.net.wifi.WifiManager
import com.beust.klaxon.JsonObject
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import com.beust.klaxon.JsonArray

/**
 * Establishes and maintains a WebSocket connection
 * and sends sequence and playback information via the connection.
 */
class SyncOutput(context: Context, httpClient: OkHttpClient) {
    /**
     * Resources in the current sequence.
     */
    private var playlist: SyncOutputPlaylist? = null

    /**
     * The current playback state.
     */
    private var playbackState = SyncOutputPlaybackState()

    /**
     * Whether the WebSocket connection is established.
     */
    private var isConnected = false

    /**
     * The WebSocket connection's URL.
     */
    val url
        get() = currentUrl

    /**
     * The listener callbacks post their work here, so the connection fields are updated on the
     * main dispatcher rather than on OkHttp's threads.
     */
    private val mainScope = MainScope()
    private var currentUrl: String? = null
    /**
     * Acquired in onOpen and released on close, failure or disconnect.
     */
    private val wifiLock = context.createWifiLock()
    /**
     * Copy of the injected client with 30-second pings, so a silent peer ends in onFailure and a
     * scheduled reconnect.
     */
    private val httpClient = httpClient
        .newBuilder()
        .pingInterval(30, TimeUnit.SECONDS)
        .socketFactory(NoDelaySocketFactory)
        .build()
    /**
     * Pending delayed retry; reconnectAfterDelay will not start a second one while this one is
     * unfinished, and disconnect cancels it.
     */
    private var reconnectJob: Job? = null

    /**
     * The current WebSocket connection.
     */
    private var currentWebSocket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            mainScope.launch {
                // Events from a socket that connect or disconnect has already replaced are
                // ignored, so a stale socket cannot disturb the current one.
                if (webSocket != currentWebSocket) {
                    return@launch
                }

                AppLog.info("Sync output connection established")
                if (!wifiLock.isHeld) {
                    wifiLock.acquire()
                }
                // Updates made while disconnected were only cached, so the peer gets the full
                // state on each open.
                playlist?.let { sendPlaylist(it.resources) }
                sendPlaybackState(playbackState)
                isConnected = true
            }
        }

        // Runs on OkHttp's thread; exceptions are wrapped so onFailure can tell them apart from
        // network errors.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                handleBinaryMessage(bytes.asByteBuffer())
            } catch (e: Exception) {
                throw WrappedOnMessageException(e)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            mainScope.launch {
                if (webSocket != currentWebSocket) {
                    return@launch
                }

                AppLog.error("Sync output connection closed by peer: $code $reason")
                // Completes the close handshake with normal status 1000; onClosed then cleans up
                // and schedules the retry.
                webSocket.close(1000, null)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainScope.launch {
                if (webSocket != currentWebSocket) {
                    return@launch
                }

                currentWebSocket = null
                isConnected = false
                if (wifiLock.isHeld) {
                    wifiLock.release()
                }

                // Even a close started by the peer leads to a reconnect.
                reconnectAfterDelay()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Message-handling errors rethrow their original cause instead of being treated as a
            // dropped connection.
            if (t is WrappedOnMessageException) {
                t.rethrow()
            }

            mainScope.launch {
                if (webSocket != currentWebSocket) {
                    return@launch
                }

                AppLog.error("Sync output connection failure: $t")
                currentWebSocket = null
                isConnected = false
                if (wifiLock.isHeld) {
                    wifiLock.release()
                }

                reconnectAfterDelay()
            }
        }
    }

    /**
     * Connects the sync output.
     *
     * @param url The WebSocket URL to connect to.
     */
    fun connect(url: String) {
        // Closes the old socket and cancels its pending retry before the URL changes.
        disconnect()

        AppLog.info("Connecting sync output...")
        currentUrl = url

        reconnect()
    }

    /**
     * Disconnects the sync output.
     */
    fun disconnect() {
        // Without this, a retry already scheduled could reopen the connection after disconnect
        // returns.
        reconnectJob?.cancel()

        val webSocket = currentWebSocket
        if (webSocket != null) {
            webSocket.close(1000, null)
            currentUrl = null
            // With the field cleared, the later onClosed for this socket fails the identity check,
            // so a deliberate disconnect schedules no reconnect.
            currentWebSocket = null
            isConnected = false

            if (wifiLock.isHeld) {
                wifiLock.release()
            }
        }
    }

    /**
     * Update the currently-playing sequence.
     *
     * @param sequence The new sequence to play.
     */
    fun updateSequence(sequence: Sequence) {
        val playlist = buildPlaylist(sequence)

        // Compares the resource lists by equality, so rebuilding an identical sequence sends
        // nothing; the new playlist is cached even when disconnected.
        if (isConnected && playlist.resources != this.playlist?.resources) {
            sendPlaylist(playlist.resources)
        }

        this.playlist = playlist
    }

    /**
     * Update the current playback state.
     *
     * @param state The new playback state.
     */
    fun updatePlaybackState(state: SyncOutputPlaybackState) {
        if (
            isConnected &&
            state != this.playbackState
        ) {
            sendPlaybackState(state)
        }

        this.playbackState = state
    }

    private fun reconnect() {
        // Needs currentUrl to be set. An invalid URL only logs, and because no socket is created,
        // no callback ever schedules a retry.
        val request = createConnectionRequest(currentUrl!!) ?: return
        currentWebSocket = httpClient.newWebSocket(request, listener)
    }

    private fun reconnectAfterDelay() {
        // True only while a retry is still waiting; a null, finished or cancelled job lets a new
        // one start.
        if (reconnectJob?.isCompleted == false) {
            return
        }

        reconnectJob = mainScope.launch {
            delay(reconnectDelay)

            AppLog.info("Retrying to connect sync output...")
            reconnect()
        }
    }

    private fun createConnectionRequest(url: String): Request? {
        return try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, which is
            // mapped to null.
            Request
                .Builder()
                .url(url)
                .build()
        } catch (e: IllegalArgumentException) {
            AppLog.error("Sync output connection failure: Invalid URL '$url'")
            null
        }
    }

    private fun handleBinaryMessage(buffer: ByteBuffer): Boolean {
        // Taken before parsing, in milliseconds from the monotonic clock, so the reply's receive
        // time excludes the queueing delay.
        val receiveTimestamp = System.nanoTime() * 1e-6
        // The packet type is an int at byte 0; unknown types are ignored, and the method returns
        // true in every case.
        val packetType = buffer.getInt(0)

        when (packetType) {
            MSG_CLOCK_REQUEST -> {
                // A clock request carries the peer's origin timestamp as a double at byte 8.
                val originTimestamp = buffer.getDouble(8)
                mainScope.launch { sendClock(originTimestamp, receiveTimestamp) }
            }
        }

        return true
    }

    internal fun sendPlaylist(resources: List<SequenceResource>) {
        // Sends a text frame {"playlist":[...]} and does nothing when there is no socket.
        currentWebSocket
            ?.send(
                JsonObject(
                    mapOf(
                        "playlist" to playlistJson(resources)
                    )
                ).toJsonString()
            )
            ?: return
    }

    internal fun sendPlaybackState(playbackState: SyncOutputPlaybackState) {
        val webSocket = currentWebSocket ?: return

        val buffer = ByteBuffer.allocate(24)
        // Media ids become playlist positions; -1 means no media, or media missing from the
        // playlist, such as URL sources.
        val currentIndex = playbackState.current?.let { playlist?.indexMap?.get(it) } ?: -1
        val nextIndex = playbackState.next?.let { playlist?.indexMap?.get(it) } ?: -1
        // Long.MAX_VALUE marks an unknown offset and is sent as NaN. Otherwise the value is scaled
        // by 1e-6, so 2_500_000_000 becomes 2500.0.
        val offset = if (playbackState.timeOffset == Long.MAX_VALUE) {
            Double.NaN
        } else {
            playbackState.timeOffset * 1e-6
        }

        // Big-endian layout: type at 0, bytes 4–7 left zero, current index at 8, next index at 12,
        // offset at 16.
        buffer.putInt(0, MSG_PLAYBACK_STATE)
        buffer.putInt(8, currentIndex)
        buffer.putInt(12, nextIndex)
        buffer.putDouble(16, offset)

        webSocket.send(buffer.toByteString())
    }

    private fun sendClock(originTimestamp: Double, receiveTimestamp: Double) {
        val webSocket = currentWebSocket ?: return

        val buffer = ByteBuffer.allocate(32)
        val sendTimestamp = System.nanoTime() * 1e-6

        // 32-byte layout: type at 0, bytes 4–7 zero, then the origin, receive and send timestamps
        // as doubles at 8, 16 and 24.
        buffer.putInt(0, MSG_CLOCK_RESPONSE)
        buffer.putDouble(8, originTimestamp)
        buffer.putDouble(16, receiveTimestamp)
        buffer.putDouble(24, sendTimestamp)

        webSocket.send(buffer.toByteString())
    }

    private class WrappedOnMessageException(cause: Throwable):
        Exception(cause)
    {
        /**
         * The constructor requires a non-null cause, so the assertion holds.
         */
        fun rethrow(): Nothing = throw cause!!
    }
}

private fun Context.createWifiLock(): WifiManager.WifiLock {
    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // High-performance mode keeps the Wi-Fi radio from power saving while the socket is open.
    return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "igotcha-sync-output")
}

/**
 * Values written as big-endian ints at byte 0 of each binary packet.
 */
private const val MSG_CLOCK_REQUEST = 1
private const val MSG_CLOCK_RESPONSE = 2
private const val MSG_PLAYBACK_STATE = 3

private const val reconnectDelay = 15000L

/** Create a list of the media and a map from media id to media index. */
internal fun buildPlaylist(sequence: Sequence): SyncOutputPlaylist {
    // Example: media A uses file x, B a URL and C file y; the list is [x, y] and the map {A:0,
    // C:1}, so B is sent as -1.
    val list = mutableListOf<SequenceResource>()
    val map = mutableMapOf<SequenceMediaId, Int>()
    val filesMap = sequence.files.associateBy { it.filename }

    forEachMedia(sequence) { media ->
        when (val source = media.source) {
            is SequenceMediaFile -> {
                // File media whose filename is absent from sequence.files are skipped and get no
                // index.
                val file = filesMap[source.filename] ?: return@forEachMedia
                list += file
                map[media.id] = list.lastIndex
            }
            is SequenceMediaUrl -> {}
        }
    }

    return SyncOutputPlaylist(list, map)
}

private inline fun forEachMedia(sequence: Sequence, action: (SequenceMedia) -> Unit) {
    sequence.channels.values.forEach { channel ->
        val frame = channel.frames.firstOrNull() ?: return@forEach
        frame.playlist.groups.forEach { group ->
            group.items.forEach { media ->
                action(media)
            }
        }
    }
}

internal fun playlistJson(resources: List<SequenceResource>): JsonArray<JsonObject> {
    // Keeps the resource order, so the indices in playback-state packets point into this array.
    return JsonArray(resources.map { JsonObject(mapOf("url" to it.url, "md5" to it.md5)) })
}
