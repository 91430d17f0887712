/*
 * Talks to a signage server over HTTP through the injected OkHttpClient, and builds and parses the
 * XML that goes with those calls. Each suspend call switches to Dispatchers.IO, builds its request
 * with buildRequest against the mutable serverUrl, and turns failures into null, false or a
 * FetchSequenceResult case after logging them. A non-2xx reply is thrown as HttpException inside
 * the try so that the same IOException handler that catches transport failures also catches it.
 * Outgoing status and error reports are XOM Documents built by expressStatusXml and playerErrorXml
 * and turned into UTF-8 bytes by serialize, while replies are read by parseActions and
 * parseAppUpdateInfo.
 */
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
import java.io.ByteArrayOutputStream
import nu.xom.Attribute
import nu.xom.Builder
import nu.xom.Document
import nu.xom.Element
import nu.xom.Serializer
import okhttp3.MediaType.Companion.toMediaType

// region Suspend network calls

class SignageClient(
    private val client: OkHttpClient,
    var serverUrl: String,
) {
    /**
     * A non-null body makes the request a POST; without one OkHttp sends a GET. Every request
     * carries the same User-Agent, which includes the device's Android release from
     * Build.VERSION.RELEASE.
     */
    private fun buildRequest(url: String, body: RequestBody? = null): Request {
        val builder = Request.Builder().url(url)
        if (body != null) builder.post(body)
        builder.header("User-Agent", "ExamplePlayer (platform: Android; os_version: ${Build.VERSION.RELEASE}; version: 1.19.4)")
        return builder.build()
    }

    /**
     * A null serial is sent as player_serial=0, so a player with no sequence yet asks for any
     * serial. Status 404 maps to InvalidPlayerId, any other non-2xx status maps to ServerError,
     * and transport errors map to ConnectionFailed.
     */
    suspend fun fetchSequence(playerId: String, currentSerial: Int?): FetchSequenceResult = withContext(Dispatchers.IO) {
        try {
            val req = buildRequest("$serverUrl/update/sequence/$playerId?player_serial=${currentSerial ?: 0}")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
                // 204 is itself a 2xx code, so it passes the isSuccessful check and must be told
                // apart here; any other 2xx yields Ok, with an empty array when there is no body.
                return@withContext if (resp.code == 204) {
                    FetchSequenceResult.UpToDate
                } else {
                    FetchSequenceResult.Ok(resp.body?.bytes() ?: byteArrayOf())
                }
            }
        } catch (e: IOException) {
            AppLog.error("Cannot fetch sequence file: $e")
            // HttpException is caught as an IOException, so this check separates HTTP status
            // failures from connection failures.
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

    /**
     * Returns the body bytes on any 2xx (an empty array when there is no body) and null on any
     * HTTP or transport failure; callers cannot tell those failures apart.
     */
    suspend fun fetchPortal(playerId: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val req = buildRequest("$serverUrl/update/portal/$playerId")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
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
            // The response is not closed on success because the returned stream reads from it, so
            // the caller owns that stream and must close it to release the connection.
            val resp = client.newCall(req).execute()
            // On a non-2xx status, use closes the response before the exception leaves, since
            // nothing else would close it.
            if (!resp.isSuccessful) resp.use { throw HttpException(it) }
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
            // Used only for the log line; for example, 3072 bytes log as 3.0 KB.
            val kb = xml.size / 1024.0
            val url = "$serverUrl/update/actions/$playerId"
            val req = buildRequest(url, xml.toRequestBody(xmlContentType))
            AppLog.info("Sending express status ($kb KB) to $url")
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) resp.use { throw HttpException(it) }
            // Parse errors of any kind become null here and are logged apart from network errors.
            // A missing body is passed on as an empty string.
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
            // With nothing playing, the query carries an empty type and id 0, for example
            // playing_ad_type=&playing_ad_id=0.
            val qName = playingMediaId?.type ?: ""
            val qNum = playingMediaId?.number ?: 0
            val url = "$serverUrl/update/screenshot/$playerId?playing_ad_type=$qName&playing_ad_id=$qNum&is_screenshot_solid=$isSolidScreenshot"
            val kb = jpegData.size / 1024.0
            val req = buildRequest(url, jpegData.toRequestBody(jpegContentType))
            AppLog.info("Sending screenshot ($kb KB) to $url")
            // use closes the response whether the status check passes or throws; only a 2xx
            // reaches the true result.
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
        // Streams the log without buffering it: contentLength reports the size the caller passes
        // in, and writeTo hands the sink's output stream to copyTo. That size is the declared body
        // length, so it has to match what copyTo writes.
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
            // The logged size comes from the declared length, not from the bytes copyTo actually
            // writes.
            val kb = body.contentLength() / 1024.0
            AppLog.info("Sending Logs ($kb KB) to $url")
            client.newCall(req).execute().use { if (!it.isSuccessful) throw HttpException(it) }
            return@withContext true
        } catch (e: IOException) {
            AppLog.error("Cannot send logs: $e")
            return@withContext false
        }
    }

    /**
     * Posts a single-error document built by playerErrorXml; true means the server answered 2xx.
     */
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

    /**
     * reportData is sent unchanged under the XML content type; no check is made that it is XML.
     */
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
            // When the body is null the inner use is skipped and the result is null. Parse
            // failures are also turned into null inside parseAppUpdateInfo, so a null result can
            // come from the network, an empty reply or bad XML.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw HttpException(resp)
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

internal val xmlContentType = "application/xml;charset=utf-8".toMediaType()
internal val jpegContentType = "image/jpeg".toMediaType()
/**
 * Used only by the streamed body in sendLogs.
 */
internal val textContentType = "text/plain;charset=UTF-8".toMediaType()

/**
 * Builds the express_status root. Absent optional values are written as empty attributes rather
 * than left out. Child elements follow in a fixed order: hardware_info, one monitor_status per
 * screen, one adapter per interface, then disk.
 */
internal fun expressStatusXml(systemInfo: SystemInfo, playerStatus: PlayerStatus): Document {
    val xml = Element("express_status")
    xml.addAttribute(Attribute("version", systemInfo.appVersion))
    xml.addAttribute(Attribute("sequence_serial", playerStatus.sequenceSerial?.toString() ?: ""))
    xml.addAttribute(Attribute("screen_width", systemInfo.screenWidth.toString()))
    xml.addAttribute(Attribute("screen_height", systemInfo.screenHeight.toString()))
    xml.addAttribute(Attribute("master_volume", systemInfo.mediaVolume.toString()))
    xml.addAttribute(Attribute("cpu_temperature", systemInfo.cpuTemperature?.toString() ?: ""))
    // cpuUsage is multiplied by 100 before formatting, so 0.5 is reported as 50.0.
    xml.addAttribute(Attribute("cpu_load", (systemInfo.cpuUsage * 100).toString()))
    xml.addAttribute(Attribute("signage_process_memory_usage", systemInfo.memoryUsage.toString()))
    xml.addAttribute(Attribute("clock", systemInfo.systemTime.isoFormat()))
    xml.addAttribute(Attribute("time_zone", systemInfo.timeZone))
    xml.addAttribute(Attribute("machine_name", systemInfo.deviceName))
    xml.addAttribute(Attribute("os_type", "android"))
    xml.addAttribute(Attribute("os_version", "Android ${systemInfo.osVersion}"))
    // Reports "auto" only when automatic time is on; otherwise the attribute is empty.
    xml.addAttribute(Attribute("ntp_server", if (systemInfo.autoTimeEnabled) "auto" else ""))
    // tick_count is clamped to Int.MAX_VALUE while tick_count_64 keeps the full value; for
    // example, an uptime of 3000000000 gives tick_count 2147483647.
    xml.addAttribute(
        Attribute("tick_count", systemInfo.deviceUptime.coerceAtMost(Int.MAX_VALUE.toLong()).toString()))
    xml.addAttribute(Attribute("tick_count_64", systemInfo.deviceUptime.toString()))
    xml.addAttribute(Attribute("startup_on", playerStatus.startupTime.isoFormat()))
    xml.addAttribute(Attribute("currently_playing_ad_type", playerStatus.playingMediaId?.type ?: ""))
    xml.addAttribute(
        Attribute("currently_playing_ad_id", playerStatus.playingMediaId?.number?.toString() ?: ""))
    xml.addAttribute(
        Attribute("currently_playing_ad_at",
            playerStatus.playingStartTime?.isoFormat() ?: ""))
    xml.addAttribute(
        Attribute("last_sequence_check",
            playerStatus.sequenceRefreshTime?.isoFormat() ?: ""))
    xml.addAttribute(Attribute("report_logs_size", playerStatus.reportSize.toString()))
    // This attribute is always "true", whatever the status holds.
    xml.addAttribute(Attribute("report_logs_have_player_state", "true"))
    xml.addAttribute(Attribute("is_screenshot_solid", playerStatus.isSolidScreenshot.toString()))
    AppLog.info("express status is_screenshot_solid=${playerStatus.isSolidScreenshot}")
    xml.addAttribute(Attribute("is_provisioned", systemInfo.isProvisioned.toString()))

    xml.appendChild(hardwareInfoXml(systemInfo))

    for (monitorStatus in playerStatus.screenStatuses) {
        xml.appendChild(screenStatusXml(monitorStatus))
    }

    // Adapters must be appended before the traffic counters are set, because firstOrNull below
    // looks them up among the children. With no interfaces, no adapter exists and the counters are
    // left out.
    for (interfaceInfo in systemInfo.networkInterfaces) {
        xml.appendChild(networkAdapterXml(interfaceInfo))
    }
    // Traffic counters are reported on the first adapter only
    xml.getChildElements("adapter").firstOrNull()?.let { adapter ->
        adapter.addAttribute(Attribute("bytes_sent", systemInfo.networkTxBytes.toString()))
        adapter.addAttribute(Attribute("bytes_received", systemInfo.networkRxBytes.toString()))
    }
    // Appended after the adapters, so disk is the last child.
    xml.appendChild(storageInfoXml(systemInfo.storage))

    return Document(xml)
}

private fun hardwareInfoXml(systemInfo: SystemInfo): Element {
    val xml = Element("hardware_info")
    xml.addAttribute(Attribute("model_name", systemInfo.deviceModel))
    return xml
}

/**
 * Writes one ip child per address, each repeating the interface gateway, or an empty string when
 * there is none. An interface with no addresses yields an adapter that carries only its caption.
 */
private fun networkAdapterXml(interfaceInfo: NetworkInterfaceInfo): Element {
    val xml = Element("adapter")
    xml.addAttribute(Attribute("caption", interfaceInfo.displayName))
    for (info in interfaceInfo.addresses) {
        val ip = Element("ip")
        ip.addAttribute(Attribute("address", info.address))
        ip.addAttribute(Attribute("netmask", info.netmask))
        ip.addAttribute(Attribute("gateway", interfaceInfo.gateway ?: ""))
        xml.appendChild(ip)
    }
    return xml
}

/**
 * Both when expressions are exhaustive over their enums, so a new ScreenProtocol or ScreenPower
 * value will not compile until it gets a branch here. Power is coded as -1 for unknown, 1 for on
 * and 0 for off.
 */
private fun screenStatusXml(status: ScreenStatus): Element {
    val xml = Element("monitor_status")
    xml.addAttribute(Attribute("protocol", when (status.protocol) {
        ScreenProtocol.ANDROID -> "ANDROID"
        ScreenProtocol.LG -> "LG"
        ScreenProtocol.COLORLIGHT -> "COLORLIGHT"
        ScreenProtocol.NOVASTAR -> "NOVASTAR"
    }))
    xml.addAttribute(Attribute("power", when (status.power) {
        ScreenPower.UNKNOWN -> "-1"
        ScreenPower.ON -> "1"
        ScreenPower.OFF -> "0"
    }))
    // Each optional reading is left out when it is null, rather than written empty; mute true
    // becomes "1".
    status.brightness?.let { xml.addAttribute(Attribute("brightness", it.toString())) }
    status.input?.let { xml.addAttribute(Attribute("input", it.toString())) }
    status.aspect?.let { xml.addAttribute(Attribute("aspect", it.toString())) }
    status.volume?.let { xml.addAttribute(Attribute("volume", it.toString())) }
    status.mute?.let { xml.addAttribute(Attribute("mute", if (it) "1" else "0")) }
    return xml
}

private fun storageInfoXml(storageInfo: StorageInfo): Element {
    val xml = Element("disk")
    // Only one disk element is reported, and its deviceid is always "default".
    xml.addAttribute(Attribute("deviceid", "default"))
    xml.addAttribute(Attribute("freespace", storageInfo.freeBytes.toString()))
    xml.addAttribute(Attribute("size", storageInfo.totalBytes.toString()))
    return xml
}

/**
 * Wraps exactly one error element in an errors root, with version fixed at "1" and an empty
 * details attribute when details is null.
 */
internal fun playerErrorXml(playerError: PlayerError): Document {
    val xml = Element("errors")
    val error = Element("error")
    error.addAttribute(Attribute("version", "1"))
    error.addAttribute(Attribute("timestamp", playerError.timestamp.isoFormat()))
    error.addAttribute(Attribute("type", playerError.type.toString()))
    error.addAttribute(Attribute("message", playerError.message))
    error.addAttribute(Attribute("details", playerError.details ?: ""))
    xml.appendChild(error)
    return Document(xml)
}

/**
 * XOM's Serializer writes the XML declaration and the document into memory as UTF-8. The byte
 * count callers log as KB is the length of this array.
 */
internal fun serialize(document: Document): ByteArray {
    val outputStream = ByteArrayOutputStream()
    Serializer(outputStream, "UTF-8").write(document)
    return outputStream.toByteArray()
}

/**
 * The absolute XPath requires the root to be playlist and takes the first android update entry; if
 * there is none, the result is null with an info log. A missing version or url throws
 * ParseException, which is caught along with malformed XML and also gives null. md5 is optional
 * and is null when it is absent.
 */
internal fun parseAppUpdateInfo(input: InputStream): AppUpdateInfo? {
    return try {
        val document = Builder().build(input)
        val appElement =
            document.rootElement.query("/playlist/updates/update[@os_type='android']")
                .firstOrNull() as? Element ?: run {
                AppLog.info("No app update available")
                return null
            }

        AppUpdateInfo(
            appElement.attributeString("version"),
            appElement.attributeString("url"),
            appElement.getAttributeValue("md5"))
    } catch (e: Exception) {
        AppLog.error("Cannot parse server response when checking for app updates: $e")
        null
    }
}

/**
 * Reads a required attribute, throwing a ParseException that names both it and the element; for
 * example, an update element with no url gives "Missing url in update element".
 */
private fun Element.attributeString(name: String): String =
    getAttributeValue(name) ?: throw ParseException("Missing $name in $localName element")
