package com.melnetix.androidplayer

import android.os.Build
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region Suspend network calls

class SignageClient(
    private val client: OkHttpClient,
    var serverUrl: String,
) {
    private fun buildRequest(url: String, body: RequestBody? = null): Request {
        val builder = Request.Builder().url(url)
        if (body != null) builder.post(body)
        // Every request carries the same User-Agent, which reports the Android release and a fixed
        // player version string.
        builder.header("User-Agent", "ExamplePlayer (platform: Android; os_version: ${Build.VERSION.RELEASE}; version: 1.19.4)")
        return builder.build()
    }

    suspend fun fetchSequence(playerId: String, currentSerial: Int?): FetchSequenceResult = withContext(Dispatchers.IO) {
        try {
            // A missing serial is sent as 0, so a player with no sequence yet always asks for a
            // full one.
            val req = buildRequest("$serverUrl/update/sequence/$playerId?player_serial=${currentSerial ?: 0}")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
                // A 204 counts as successful, so it is checked after the success test and means
                // the player already has the current serial; any other 2xx is treated as new
                // sequence data.
                return@withContext if (resp.code == 204) {
                    FetchSequenceResult.UpToDate
                } else {
                    FetchSequenceResult.Ok(resp.body?.bytes() ?: byteArrayOf())
                }
            }
        } catch (e: IOException) {
            AppLog.error("Cannot fetch sequence file: $e")
            // HttpException is caught as an IOException, so it must be told apart here: a 404
            // means the server does not know this player id, other HTTP failures are server
            // errors, and anything else is a connection failure.
            if (e is HttpException) {
                if (e.response.code == 404) {
                    return@withContext FetchSequenceResult.InvalidPlayerId
                } else {
                    return@withContext FetchSequenceResult.ServerError
                }
            } else {
                return@withContext FetchSequenceResult.ConnectionFailed
            }
        }
    }

    suspend fun fetchPortal(playerId: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val req = buildRequest("$serverUrl/update/portal/$playerId")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
                // A successful response without a body gives an empty array, so null means only
                // failure.
                return@withContext resp.body?.bytes() ?: byteArrayOf()
            }
        } catch (e: IOException) {
            AppLog.error("Cannot fetch portal file: $e")
            return@withContext null
        }
    }

    /** Downloads remote media; returns stream if OK or null on failure. */
    suspend fun downloadContent(url: String): InputStream? = withContext(Dispatchers.IO) {
        try {
            val req = buildRequest(url)
            val resp = client.newCall(req).execute()
            // Only a failed response is closed here; on success the open response must stay alive
            // because the returned stream reads from its body, so the caller owns closing that
            // stream.
            if (!resp.isSuccessful) resp.use { throw HttpException(it) }
            // A successful response without a body gives an empty stream, so null means only
            // failure.
            return@withContext resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        } catch (e: IOException) {
            AppLog.error("Cannot download $url: $e")
            return@withContext null
        }
    }

    /** Sends status; parses reply into actions. Returns null on failure. */
    suspend fun sendExpressStatusAndFetchActions(
        playerId: String,
        systemInfo: SystemInfo,
        playerStatus: PlayerStatus,
    ): List<Action>? = withContext(Dispatchers.IO) {
        try {
            val xml = serialize(expressStatusXml(systemInfo, playerStatus))
            val kb = xml.size / 1024.0
            val url = "$serverUrl/update/actions/$playerId"
            val req = buildRequest(url, xml.toRequestBody(xmlContentType))
            AppLog.info("Sending express status ($kb KB) to $url")
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) resp.use { throw HttpException(it) }
            // Parse failures are caught separately so a malformed reply yields null without being
            // logged as a send failure; the body is read by string(), which consumes and closes
            // the response.
            return@withContext try {
                parseActions(resp.body?.string() ?: "")
            } catch (e: Exception) {
                AppLog.error("Cannot parse actions from express status update: $e")
                null
            }
        } catch (e: IOException) {
            AppLog.error("Cannot send express status: $e")
            return@withContext null
        }
    }

    suspend fun sendScreenshot(
        playerId: String,
        jpegData: ByteArray,
        playingMediaId: SequenceMediaId?,
        isSolidScreenshot: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // With no playing media the query still carries both keys, with an empty type and
            // number 0.
            val qName = playingMediaId?.type ?: ""
            val qNum = playingMediaId?.number ?: 0
            val url = "$serverUrl/update/screenshot/$playerId?playing_ad_type=$qName&playing_ad_id=$qNum&is_screenshot_solid=$isSolidScreenshot"
            val kb = jpegData.size / 1024.0
            val req = buildRequest(url, jpegData.toRequestBody(jpegContentType))
            AppLog.info("Sending screenshot ($kb KB) to $url")
            client.newCall(req).execute().use { if (!it.isSuccessful) throw HttpException(it) }
            return@withContext true
        } catch (e: IOException) {
            AppLog.error("Cannot send screenshot: $e")
            return@withContext false
        }
    }

    suspend fun sendLogs(
        playerId: String,
        size: Long,
        copyTo: (OutputStream) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        // The body streams straight from copyTo instead of buffering the logs, so contentLength
        // must equal exactly the bytes copyTo writes or the request is sent with a wrong length.
        val body = object : RequestBody() {
            override fun contentType() = textContentType
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                copyTo(sink.outputStream())
            }
        }

        try {
            val url = "$serverUrl/update/logs/$playerId?log_name=applog"
            val req = buildRequest(url, body)
            // Division by 1024.0 keeps the fraction, so 1536 bytes log as 1.5 KB.
            val kb = body.contentLength() / 1024.0
            AppLog.info("Sending Logs ($kb KB) to $url")
            client.newCall(req).execute().use { if (!it.isSuccessful) throw HttpException(it) }
            return@withContext true
        } catch (e: IOException) {
            AppLog.error("Cannot send logs: $e")
            return@withContext false
        }
    }

    suspend fun sendError(playerId: String, playerError: PlayerError): Boolean = withContext(Dispatchers.IO) {
        try {
            val xml = serialize(playerErrorXml(playerError))
            val url = "$serverUrl/update/errors/$playerId"
            val req = buildRequest(url, xml.toRequestBody(xmlContentType))
            val kb = xml.size / 1024.0
            AppLog.info("Sending Error XML ($kb KB) to $url")
            client.newCall(req).execute().use { if (!it.isSuccessful) throw HttpException(it) }
            return@withContext true
        } catch (e: IOException) {
            AppLog.error("Cannot report error to server: $e")
            return@withContext false
        }
    }

    suspend fun sendReport(playerId: String, reportData: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "$serverUrl/update/reporting/$playerId"
            val req = buildRequest(url, reportData.toRequestBody(xmlContentType))
            val kb = reportData.size / 1024.0
            AppLog.info("Sending report chunk ($kb KB) to $url")
            client.newCall(req).execute().use { if (!it.isSuccessful) throw HttpException(it) }
            return@withContext true
        } catch (e: IOException) {
            AppLog.error("Cannot send report: $e")
            return@withContext false
        }
    }

    /** Returns null on failure or when the response has no body. */
    suspend fun fetchAppUpdateInfo(playerId: String): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val req = buildRequest("$serverUrl/update/current_player_version/$playerId.xml")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
                // When the body is null the use block is skipped and the lambda completes without
                // returning, which makes the function return null, as the doc comment states.
                resp.body?.byteStream()?.use { stream ->
                    return@withContext parseAppUpdateInfo(stream)
                }
            }
        } catch (e: IOException) {
            AppLog.error("Cannot check for app updates: $e")
            return@withContext null
        }
    }
}

// endregion
