/*
 * Turns player events into one XML element string each through serialize and hands them to a
 * ReportStore kept in the app's files directory. It later reads stored lines back as a single XML
 * document. Report is a process-wide singleton reached through getInstance. read returns the
 * document together with readSize, the value that pop takes.
 */
package com.melnetix.androidplayer

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import nu.xom.Attribute
import nu.xom.Builder
import nu.xom.Element
import nu.xom.ParsingException

class Report private constructor(context: Context) {
    companion object {
        /**
         * Created lazily by getInstance and never reset, so every caller shares one store.
         */
        private var instance: Report? = null

        fun getInstance(context: Context): Report {
            if (instance == null)
                // The application context keeps the singleton from holding on to an Activity or
                // Service context.
                instance = Report(context.applicationContext)

            return instance!!
        }
    }

    /**
     * serialize is the store's per-event serializer, turning each logged event into one XML
     * element string.
     */
    private val reportStore = ReportStore<ReportEvent>(File(context.filesDir, "report")) { serialize(it) }

    fun logMediaPlaybackCompleted(media: SequenceMedia) {
        log(ReportEventMediaPlaybackCompleted(Date(), media))
    }

    fun logBrowserSessionStart(sessionId: Int) {
        log(ReportEventBrowserSessionStart(Date(), sessionId))
    }

    fun logBrowserSessionEnd(sessionId: Int) {
        log(ReportEventBrowserSessionEnd(Date(), sessionId))
    }

    fun logBrowserSessionActive(sessionId: Int) {
        log(ReportEventBrowserSessionActive(Date(), sessionId))
    }

    fun logBrowserSessionVisit(sessionId: Int, url: String) {
        log(ReportEventBrowserSessionVisit(Date(), sessionId, url))
    }

    fun logPlayerState(state: ReportPlayerState) {
        log(ReportEventPlayerState(Date(), state))
    }

    data class ReadResult(val data: ByteArray, val readSize: Long)

    suspend fun size() = reportStore.size()

    suspend fun pop(readSize: Long) = reportStore.pop(readSize)
    suspend fun clear() = reportStore.clear()

    /**
     * Two stored lines give "<?xml ...?>\r\n<reporting_entries><browser_session_start
     * .../><browser_session_end .../></reporting_entries>", with nothing written between the
     * lines.
     */
    suspend fun read(maxSize: Long): ReadResult {
        val (lines, readSize) = reportStore.read(maxSize)

        // The XML document is built manually from the stored lines; lines that are not
        // valid XML are skipped.

        var corruptedFile = false

        val outputStream = ByteArrayOutputStream()
        /**
         * bufferedWriter defaults to UTF-8, matching the encoding declared in REPORT_HEADER; use
         * closes the writer so everything is flushed before toByteArray.
         */
        outputStream.bufferedWriter().use {
            it.write(REPORT_HEADER)
            // Each line is checked as a standalone document, so one truncated or garbled entry is
            // dropped with a warning instead of breaking the whole report.
            lines.forEach { line ->
                if (isValidXml(line))
                    it.write(line)
                else
                    corruptedFile = true
            }
            it.write(REPORT_FOOTER)
        }

        if (corruptedFile)
            AppLog.warn("Corrupted report file, some data may have been lost")

        val data = outputStream.toByteArray()
        return ReadResult(data, readSize)
    }

    private fun log(event: ReportEvent) {
        reportStore.log(event)
    }
}

/**
 * The when is an exhaustive expression over the sealed ReportEvent, so a new subclass will not
 * compile until a branch is added here; each branch calls the private overload for the smart-cast
 * type.
 */
internal fun
        serialize(
        event: ReportEvent,
) =
        when (event) {
            is ReportEventMediaPlaybackCompleted -> serialize(event)
            is ReportEventBrowserSessionStart    -> serialize(event)
            is ReportEventBrowserSessionEnd      -> serialize(event)
            is ReportEventBrowserSessionActive   -> serialize(event)
            is ReportEventBrowserSessionVisit    -> serialize(event)
            is ReportEventPlayerState            -> serialize(event)
        }

private fun
        serialize(
        event: ReportEventMediaPlaybackCompleted,
) =
        Element("ad_display")
                .apply {
                    addAttribute(Attribute("version", "1"))
                    addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                    // A media id without a type is written as an empty attribute rather than left
                    // out.
                    addAttribute(Attribute("ad_type", event.media.id.type ?: ""))
                    addAttribute(Attribute("ad_id", event.media.id.number.toString()))
                    addAttribute(Attribute("media_filename", event.media.source.toString()))
                }
                .toXML()

private fun
        serialize(
        event: ReportEventBrowserSessionStart,
) =
        Element("browser_session_start")
                .apply {
                    addAttribute(Attribute("version", "1"))
                    addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                    addAttribute(Attribute("id", "${event.sessionId}"))
                }
                .toXML()

private fun
        serialize(
        event: ReportEventBrowserSessionEnd,
) =
        Element("browser_session_end")
                .apply {
                    addAttribute(Attribute("version", "1"))
                    addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                    addAttribute(Attribute("id", "${event.sessionId}"))
                }
                .toXML()

private fun
        serialize(
        event: ReportEventBrowserSessionActive,
) =
        Element("browser_session_active")
                .apply {
                    addAttribute(Attribute("version", "1"))
                    addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                    addAttribute(Attribute("id", "${event.sessionId}"))
                }
                .toXML()

private fun
        serialize(
        event: ReportEventBrowserSessionVisit,
) =
        Element("browser_session_visit")
                .apply {
                    addAttribute(Attribute("version", "1"))
                    addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                    addAttribute(Attribute("id", "${event.sessionId}"))
                    // XOM escapes attribute values in toXML, so a URL containing quotes or
                    // ampersands still yields a well-formed line.
                    addAttribute(Attribute("url", event.url))
                }
                .toXML()

private fun
        serialize(
        event: ReportEventPlayerState,
) =
        Element("player_state")
                .apply {
                    event.playerState.let { playerState ->
                        addAttribute(Attribute("version", "1"))
                        addAttribute(Attribute("timestamp", event.timestamp.isoFormat()))
                        // cpuUsage is scaled to a percentage, e.g. 0.25 becomes "25.0".
                        addAttribute(Attribute("cpu_load", "${playerState.cpuUsage * 100f}"))
                        // Null readings are written as empty attributes, here and for
                        // connected_to_internet.
                        addAttribute(Attribute("cpu_temperature", playerState.cpuTemperature?.toString() ?: ""))
                        addAttribute(Attribute("signage_process_memory_usage", "${playerState.memoryUsage}"))
                        addAttribute(Attribute("network_bytes_received", "${playerState.deltaRxBytes}"))
                        addAttribute(Attribute("network_bytes_sent", "${playerState.deltaTxBytes}"))
                        addAttribute(Attribute("diskfreespace", "${playerState.storageFreeBytes}"))
                        addAttribute(Attribute("connected_to_server", "${playerState.connectedToServer}"))
                        addAttribute(Attribute("connected_to_internet", playerState.connectedToInternet?.toString() ?: ""))
                        // Constant for every state event.
                        addAttribute(Attribute("player_running", "true"))
                    }
                }
                .toXML()

internal fun
        isValidXml(
        string: String,
): Boolean {
	return try {
		// Parses the string as a complete document, so a line passes only if it is exactly one
		// well-formed element, as serialize produces.
		Builder().build(string, null)
		true
	}
	catch (e: ParsingException) {
		false
	}
}

private val
		/**
		 * Stored lines follow directly after the opening tag; the \r\n only separates the
		 * declaration from it.
		 */
		REPORT_HEADER: String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<reporting_entries>"

private val
		/**
		 * trim removes the raw string's surrounding newlines, leaving only the closing tag.
		 */
		REPORT_FOOTER: String = """
</reporting_entries>
""".trim()
