package com.melnetix.androidplayer

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

/**
 * A single instance holds the application context, so no Activity is kept alive.
 */
class Report private constructor(context: Context) {
    companion object {
        private var instance: Report? = null

        fun getInstance(context: Context): Report {
            if (instance == null)
                instance = Report(context.applicationContext)

            return instance!!
        }
    }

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

    /**
     * readSize is the amount taken from the store. Pass it to pop to remove exactly the lines that
     * went into data.
     */
    data class ReadResult(val data: ByteArray, val readSize: Long)

    suspend fun size() = reportStore.size()

    suspend fun pop(readSize: Long) = reportStore.pop(readSize)
    suspend fun clear() = reportStore.clear()

    /**
     * Wraps the stored lines in one reporting_entries root. The header and closing tag are added
     * on top of what was read, so data can be larger than maxSize.
     */
    suspend fun read(maxSize: Long): ReadResult {
        val (lines, readSize) = reportStore.read(maxSize)

        // The XML document is built manually from the stored lines; lines that are not
        // valid XML are skipped.

        var corruptedFile = false

        val outputStream = ByteArrayOutputStream()
        /**
         * Closing the writer through use flushes it before toByteArray reads the bytes.
         */
        outputStream.bufferedWriter().use {
            it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<reporting_entries>")
            lines.forEach { line ->
                if (isValidXml(line))
                    it.write(line)
                else
                    corruptedFile = true
            }
            it.write("</reporting_entries>")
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
