/*
 * Keeps one WebSocket to the signage server open, reconnecting 15 seconds after any close or
 * failure, and exchanges JSON frames over it. Incoming frames are parsed into action lists or
 * remote control start and keepalive bodies, handled on the main thread and acknowledged by id.
 * Outgoing frames carry sequence status as embedded XML, throttled to about one send per 500 ms,
 * and playing status while a remote control session is alive. They also carry live screenshots.
 * Listener callbacks arrive on OkHttp threads and hop to the main scope, where the shared mutable
 * state is read and written; each callback first checks that its socket is still the current one.
 */
package com.melnetix.androidplayer

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nu.xom.Attribute
import nu.xom.Element
import android.os.SystemClock
import android.util.Base64
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import java.io.StringReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Wait before each automatic reconnect attempt, in milliseconds.
 */
private const val reconnectDelay = 15_000L
/**
 * A remote control session counts as alive for this long after its last start or keepalive
 * message.
 */
private const val remoteControlKeepAliveTimeout = 60_000L
/**
 * Minimum spacing between coalesced sequence status sends, in milliseconds.
 */
private const val statusUpdateMinDelay = 500L

/**
 * Builds <status><sequence player_serial state progress/></status>; a null serial becomes an empty
 * attribute, and progress is only added while downloading.
 */
internal fun playerSequenceStatusXml(status: PlayerSequenceStatus): Element {
    val xml = Element("status")

    val sequenceXml = Element("sequence")
    sequenceXml.addAttribute(Attribute("player_serial", status.playingSerial?.toString() ?: ""))
    sequenceXml.addAttribute(Attribute("state", status.state.toXmlString()))
    if (status.state == PlayerSequenceState.DOWNLOADING) {
        sequenceXml.addAttribute(
            Attribute("progress",
                progressFloat(status.progressCurrent, status.progressTotal)
                    ?.toString() ?: ""))
    }
    xml.appendChild(sequenceXml)

    return xml
}

private fun PlayerSequenceState.toXmlString(): String = when (this) {
    PlayerSequenceState.IDLE -> "idle"
    PlayerSequenceState.DOWNLOADING -> "downloading"
    PlayerSequenceState.WAITING_TRANSITION -> "waiting_transition"
}

/**
 * Fraction done, e.g. 30 of 120 gives 0.25; a zero or negative total yields null, which the XML
 * writes as an empty progress attribute.
 */
private fun progressFloat(current: Long, total: Long): Float? =
    if (total > 0) current.toFloat() / total else null

// When any scheduled priority media exists, only scheduled priority media is played
fun currentPlaylist(playlist: SequencePlaylist, localTime: LocalDateTime): List<SequenceMedia> {
    fun isScheduled(media: SequenceMedia, time: LocalDateTime) = media.schedule.contains(time)

    // Picks one tier: if any item is both priority and scheduled now, only scheduled priority
    // items survive, otherwise only scheduled non-priority items; e.g. A (priority, scheduled) and
    // B (scheduled) give [A], and with A unscheduled they give [B]. Group order is kept.
    val priority = playlist.groups.any { it.items.any { it.priority && isScheduled(it, localTime) } }
    return playlist.groups.flatMap { it.items.filter { it.priority == priority && isScheduled(it, localTime) } }
}

/**
 * Blocks the calling thread until the block finishes on the main dispatcher, which is why
 * onMessage can send its ack only after handling is done.
 */
internal fun <T> runOnMainThread(block: suspend CoroutineScope.() -> T): T =
    runBlocking(Dispatchers.Main, block)

internal fun getLocalTime(): LocalDateTime =
    LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())

class SignageWebSocket(
    httpClient: OkHttpClient,
    private val ops: ActionOps) {

    private val mainScope = MainScope()

    // Derived client that pings every 30 seconds, so a silent connection ends in onFailure and a
    // reconnect.
    private val httpClient = httpClient.newBuilder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private val jsonParser = Parser.default()

    private var currentServerUrl: String? = null
    private var currentPlayerId: String? = null

    // Set only once onOpen has run; the status send loop stops while it is false.
    private var isConnected = false
    private var currentWebSocket: WebSocket? = null
    private var playerSequenceStatus: PlayerSequenceStatus? = null
    private var playerSequenceStatusJob: Job? = null
    private var reconnectJob: Job? = null

    private var playingStatus = PlayingStatus()
    // elapsedRealtime of the last remote control start or keepalive; 0 means none has been
    // received.
    private var remoteControlLastKeepAlive: Long = 0

    // Tears down any existing connection first, so calling again switches servers; a null playerId
    // appears in the URL as the text null.
    suspend fun connect(serverUrl: String, playerId: String?) {
        disconnect()

        currentServerUrl = serverUrl
        currentPlayerId = playerId

        val url = "${currentServerUrl!!}/websocket/$currentPlayerId"

        AppLog.info("Establishing WebSocket connection with $url")
        reconnect(url)
    }

    fun setPlayerSequenceStatus(status: PlayerSequenceStatus) {
        if (status == playerSequenceStatus)
            return

        // A change of state or serial is sent at once, cancelling any pending send; other changes,
        // such as download progress, are coalesced by the running send loop.
        val immediate = status.state != playerSequenceStatus?.state || status.playingSerial != playerSequenceStatus?.playingSerial
        playerSequenceStatus = status
        updatePlayerSequenceStatus(immediate)
    }

    fun setPlayingStatus(status: PlayingStatus) {
        playingStatus = status

        // Playing status is only pushed while a remote control session is alive; onOpen resends it
        // after a reconnect.
        if (isRemoteControlAlive())
            currentWebSocket?.let { sendPlayingStatus(it, status) }
    }

    fun sendLiveScreenshot(jpegData: ByteArray)
        { currentWebSocket?.let { sendLiveScreenshot(it, jpegData) } }

    fun sendLiveStreamStopped()
        { currentWebSocket?.let { sendLiveStreamStopped(it) } }

    // Carries exceptions out of onMessage so that onFailure can tell them apart from network
    // failures and rethrow the original cause.
    private class WrappedOnMessageException(cause: Throwable) : Exception(cause) {
        fun rethrow(): Nothing { throw this.cause!! }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            mainScope.launch {
                // Events from sockets already replaced by connect or disconnect are ignored here
                // and in every other callback.
                if (webSocket != currentWebSocket)
                    return@launch

                AppLog.info("WebSocket connection established")
                playerSequenceStatus?.let { sendPlayerSequenceStatus(webSocket, it) }

                if (isRemoteControlAlive())
                    sendPlayingStatus(webSocket, playingStatus)

                isConnected = true
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                // Called on a background thread; message handling is posted to the main thread

                val message = parseMessage(text) ?: return
                // A reboot is acknowledged before handling, so the ack is sent before the device
                // restarts; every other message is acknowledged only after runOnMainThread has
                // finished handling it.
                val isReboot = isRebootAction(message.body)
                if (isReboot)
                    sendAck(webSocket, message.id)
                runOnMainThread {
                    if (webSocket == currentWebSocket) {
                        handleMessage(message)
                    }
                }
                if (!isReboot)
                    sendAck(webSocket, message.id)
            } catch (e: Exception) {
                throw WrappedOnMessageException(e)
            }
        }

        // The server began the close; answering with normal closure 1000 leads to onClosed, which
        // schedules the reconnect.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            mainScope.launch {
                if (webSocket != currentWebSocket)
                    return@launch

                AppLog.error("WebSocket connection closed by server: $code $reason")
                webSocket.close(1000, null)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainScope.launch {
                if (webSocket != currentWebSocket)
                    return@launch

                currentWebSocket = null
                isConnected = false
                reconnectAfterDelay()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Exceptions thrown from onMessage are rethrown unwrapped instead of triggering a
            // reconnect.
            if (t is WrappedOnMessageException)
                t.rethrow()
            mainScope.launch {
                if (webSocket != currentWebSocket)
                    return@launch

                AppLog.error("WebSocket connection failed: ${t.javaClass.simpleName}, Reason: ${t.message}")
                currentWebSocket = null
                isConnected = false
                reconnectAfterDelay()
            }
        }
    }

    private fun reconnect(url: String) {
        val request = Request.Builder()
            .url(url)
            .build()

        // Storing the new socket here is what lets the listener's identity checks accept its
        // callbacks.
        currentWebSocket = httpClient.newWebSocket(request, listener)
    }

    private fun reconnectAfterDelay() {
        // At most one reconnect is pending; further close or failure events during the wait are
        // ignored.
        if (reconnectJob?.isCompleted == false)
            return

        reconnectJob = mainScope.launch {
            delay(reconnectDelay)

            val url = "${currentServerUrl!!}/websocket/$currentPlayerId"

            AppLog.info("Retrying to establish WebSocket connection with $url")
            reconnect(url)
        }
    }

    suspend fun disconnect() {
        // Cancelling and joining the pending reconnect keeps it from opening a socket after this
        // returns; nulling currentWebSocket makes the listener ignore the closing socket's later
        // callbacks, so no reconnect follows.
        reconnectJob?.cancelAndJoin()

        currentWebSocket?.let {
            it.close(1000, null)
            currentWebSocket = null
            isConnected = false
        }
    }

    private fun updatePlayerSequenceStatus(immediate: Boolean) {
        // An immediate send restarts the loop; otherwise a running loop picks up the newest status
        // by itself, so nothing new is launched.
        if (immediate) {
            playerSequenceStatusJob?.cancel()
        } else if (playerSequenceStatusJob?.isCompleted == false) {
            return
        }

        playerSequenceStatusJob = mainScope.launch {
            // Sends the latest status, waits 500 ms and sends again only if it changed meanwhile,
            // e.g. progress 0.2 then 0.3 within one wait yields two sends, not one per update. The
            // loop stops while disconnected, and onOpen sends the status once connected.
            while (true) {
                if (!isConnected)
                    break

                val status = playerSequenceStatus
                sendPlayerSequenceStatus(currentWebSocket!!, status!!)
                delay(statusUpdateMinDelay)

                // Send again if status changed
                if (playerSequenceStatus == status)
                    break
            }
        }
    }

    private data class Message(val id: String, val body: MessageBody)
    private sealed class MessageBody
    private data class Actions(val actions: List<Action>) : MessageBody()
    private object RemoteControlStart : MessageBody()
    private object RemoteControlKeepAlive : MessageBody()

    // Frames not starting with a brace are logged and dropped. A message field means an action
    // list; otherwise type selects a remote control body. An unknown type yields null, and a
    // missing type or any parse error is logged and yields null. A missing id becomes an empty
    // string.
    private fun parseMessage(text: String): Message? {
        if (!text.startsWith("{")) {
            AppLog.error("Websocket: $text")
            return null // Ignore not json websocket frames
        }

        try {
            val json = (StringReader(text).use { jsonParser.parse(it) }) as? JsonObject
                ?: throwError("Expecting JSON object")

            val messageId = json.string("id") ?: ""
            val messageType = json.string("type")

            return Message(messageId, when (val jsonMessage = json.string("message")) {
                null ->
                    when (messageType) {
                        "remote_control_start" -> RemoteControlStart
                        "remote_control_keepalive" -> RemoteControlKeepAlive
                        else ->  {
                            messageType ?: throwError("Missing message type field")
                            return null
                        }
                    }
                else -> Actions(parseActions(jsonMessage))
            })
        } catch (e: Exception) {
            AppLog.error("Cannot parse WebSocket message: $e")
            return null
        }
    }

    private fun sendAck(webSocket: WebSocket, messageId: String) {
        webSocket.send(JsonObject(
            mapOf("type" to "ack", "id" to messageId)
        ).toJsonString())
    }

    private fun sendPlayerSequenceStatus(webSocket: WebSocket, status: PlayerSequenceStatus) {
        webSocket.send(JsonObject(
            mapOf(
                "type" to "status",
                "message" to playerSequenceStatusXml(status).toXML(),
            )).toJsonString())
    }

    private fun sendPlayingStatus(webSocket: WebSocket, status: PlayingStatus) {
        val playingChannel = status.channel
        val playingFrame = playingChannel?.frames?.firstOrNull()
        // The playlist comes from the playing channel's first frame, filtered by schedule for the
        // current local time.
        val playlist = playingFrame?.playlist?.let {
            currentPlaylist(it, getLocalTime())
        } ?: emptyList()

        val playingMedia = status.playingMedia
        // The playing media is appended when the schedule filter dropped it, so the index points
        // at a real entry, e.g. [A, B] while C plays gives [A, B, C] and index 2; with nothing
        // playing the index is -1 and the id 0.
        val fullPlaylist = if (playingMedia == null || playlist.contains(playingMedia)) playlist else playlist + playingMedia
        val playingMediaIdx = fullPlaylist.indexOf(status.playingMedia)
        val playingMediaId = status.playingMedia?.id?.number ?: 0

        val channels = status.sequence?.channels?.values ?: emptyList()

        // -1 and an empty frame label stand for no playing channel.
        val currentChannel = playingChannel?.id ?: -1
        val currentFrame = playingChannel?.frames?.firstOrNull()?.label ?: ""
        val jsonChannels = channels.map { JsonObject(mapOf("id" to it.id, "name" to it.label)) }
        val jsonFullPlaylist = fullPlaylist.map { JsonObject(mapOf("id" to it.id.number, "name" to (it.label ?: ""))) }

        webSocket.send(JsonObject(
            mapOf(
                "type" to "update",
                "currentChannel" to currentChannel,
                "currentFrame" to currentFrame,
                "playingMediaIdx" to playingMediaIdx,
                "playingMediaId" to playingMediaId,
                "isPaused" to status.isPaused,
                "currentPlaylist" to jsonFullPlaylist,
                "channels" to jsonChannels
            )).toJsonString())
    }

    private fun sendLiveScreenshot(webSocket: WebSocket, jpegData: ByteArray) {
        // NO_WRAP keeps the base64 text on one line inside the data URL.
        val b64 = Base64.encodeToString(jpegData, Base64.NO_WRAP)
        webSocket.send(JsonObject(
            mapOf(
                "action" to "live-screenshot",
                "screenShot" to "data:image/jpeg;base64,$b64")
        ).toJsonString())
    }

    private fun sendLiveStreamStopped(webSocket: WebSocket) {
        webSocket.send(JsonObject(mapOf("action" to "stop-live-stream")).toJsonString())
    }

    // Runs on the main thread through onMessage; a remote control start answers with playing
    // status at once, while a keepalive only extends the session.
    private fun handleMessage(message: Message) {
        when (val body = message.body) {
            is Actions -> {
                logActions(body.actions)
                executeActions(ops, body.actions)
            }
            is RemoteControlStart -> {
                keepRemoteControlAlive()
                currentWebSocket?.let { sendPlayingStatus(it, playingStatus) }
            }
            is RemoteControlKeepAlive -> {
                keepRemoteControlAlive()
            }
        }
    }

    private fun isRebootAction(body: MessageBody): Boolean {
        return body is Actions && body.actions.any { it == ActionReboot }
    }

    private fun keepRemoteControlAlive() {
        remoteControlLastKeepAlive = SystemClock.elapsedRealtime()
    }

    private fun isRemoteControlAlive(): Boolean {
        if (remoteControlLastKeepAlive == 0L)
            return false

        // Measured on the elapsed-realtime clock, so wall-clock changes do not shorten or extend
        // the 60 second window.
        return SystemClock.elapsedRealtime() - remoteControlLastKeepAlive < remoteControlKeepAliveTimeout
    }
}

/**
 * The thrown exception prints as its bare message, which keeps the parse error logs short.
 */
private fun throwError(message: String): Nothing = throw SignageWebSocketException(message)
