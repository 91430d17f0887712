/*
 * Mirrors each message to Logcat, to the in-memory logBuffer and, through one background thread,
 * to a pair of files in app storage. log() queues each entry, and the thread started by init
 * drains that queue. It appends formatted lines to the current file and passes each line to
 * getCrashlytics(). When a line would take the file past 10 MB, it renames the file to the second
 * name and starts a new one. takeSnapshot opens both files and positions them so copyTo streams
 * the last requested lines, older file first. init must run before takeSnapshot, because the file
 * fields are only set there.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

object AppLog {
    private val dateFormat = threadLocal { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT) }

    const val ERROR = Log.ERROR
    const val WARN = Log.WARN
    const val INFO = Log.INFO
    const val DEBUG = Log.DEBUG

    val logBuffer = LogBuffer(MAX_LOG_BUFFER_ENTRIES)

    /**
     * Makes a repeated init return at once, so a second logging thread is not started over the
     * same files.
     */
    private var initialized = false
    private lateinit var logDir: File
    private lateinit var logFile: File
    private lateinit var rotatedLogFile: File
    private var loggingThread: Thread? = null


    private fun priorityToString(priority: Int) = when(priority) {
        DEBUG -> "DEBUG"
        INFO -> "INFO "
        WARN -> "WARN "
        ERROR -> "ERROR"
        else -> "???  "
    }
    private const val maxLogFileSize = 10 * 1024 * 1024 // 10 MB
    /**
     * With 256 slots, a burst larger than the queue makes log() block its caller until the logging
     * thread catches up.
     */
    private val queue = ArrayBlockingQueue<LogEntry>(256)



    fun init(context: Context) {
        if (initialized) return
        val externalLogs = context.getExternalFilesDir(null)
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used instead.
        val logDirRoot = externalLogs ?: context.filesDir
        logDir = File(logDirRoot, "log")
        logFile = File(logDir, "applog.0.txt")
        rotatedLogFile = File(logDir, "applog.1.txt")
        logDir.mkdirs()

        loggingThread = thread(name="AppLog") { loggingLoop() }
        initialized = true
    }

    fun error(msg: String) = log(ERROR, msg)
    fun warn(msg: String) = log(WARN, msg)
    fun info(msg: String) = log(INFO, msg)
    fun debug(msg: String) = log(DEBUG, msg)


    fun log(priority: Int, msg: String) {
        Log.println(priority, "AppLog", msg)
        val entry = LogEntry(Date(), priority, msg)
        // Waits for room only while the logging thread runs to make it; before init, or once an
        // I/O error has ended it, an entry that finds the queue full stays out of the file.
        if (loggingThread?.isAlive == true) queue.put(entry) else queue.offer(entry)
        logBuffer.append(entry)

    }

    private fun loggingLoop() {
        // Counting starts from the existing length, so a file kept from an earlier run still
        // rotates at the cap instead of growing without bound.
        var size = logFile.length()
        var writer = FileOutputStream(logFile, true).writer().buffered()
        while (true) {
            val entry = queue.take()
            val line = entry.formatLine()
            size += line.length
            // For example, if the count reaches the cap minus 10 and a 40-character line arrives,
            // the count passes the cap. The file then replaces applog.1.txt, and the line goes
            // into a fresh applog.0.txt.
            if (size > maxLogFileSize) {
                writer.close()
                logFile.renameTo(rotatedLogFile)
                writer = logFile.outputStream().writer().buffered()
                size = 0
            }
            writer.write(line) // buffered write
            getCrashlytics().log(line)
            // Flushing only once the queue is drained writes a burst in one batch, yet leaves the
            // file current whenever the thread goes idle.
            if (queue.isEmpty()) writer.flush()
        }
    }

    private fun LogEntry.formatLine(): String = "${formatDate(date)} ${priorityToString(priority)} $message\n"

    interface LogSnapshot : Closeable {
        @Throws(IOException::class)
        override fun close()
        fun copyTo(out: OutputStream)
        val size: Long
    }

    private data class LogFileSegment(val stream: FileInputStream, val start: Long, val end: Long)

    private class LogSnapshotImpl(private val log: LogFileSegment, private val rotatedLog: LogFileSegment? = null): LogSnapshot {
        override val size: Long = (log.end - log.start) + (rotatedLog?.let { it.end - it.start } ?: 0)
        override fun copyTo(out: OutputStream) {
            // The rotated file holds the older lines, so its tail is copied before the current
            // file to keep time order.
            rotatedLog?.let { rotated ->
                rotated.stream.channel.position(rotated.start)
                rotated.stream.copyUntil(out, rotated.end)
            }
            log.stream.channel.position(log.start)
            log.stream.copyUntil(out, log.end)
        }

        @Throws(IOException::class)
        override fun close() {
            log.stream.close()
            rotatedLog?.stream?.close()
        }

    }

    fun formatDate(date: Date): String = dateFormat.get()!!.format(date)

    @Throws(IOException::class)
    fun takeSnapshot(lines: Int): LogSnapshot {
        // Throws IllegalStateException when lines is zero or negative.
        check(lines > 0)
        var input: FileInputStream? = null
        var rotatedInput: FileInputStream? = null
        try {
            input = logFile.inputStream()
            rotatedInput = if(rotatedLogFile.exists()) rotatedLogFile.inputStream() else null
            val length = input.channel.size()
            val rotLength = rotatedInput?.channel?.size()?: 0
            val remainingLines = input.seekLinesBackward(length, lines)
            // The returned count is treated as lines still wanted; only when it is positive is the
            // rest taken from the end of the rotated file.
            if (remainingLines > 0 && rotatedInput != null) rotatedInput.seekLinesBackward(rotLength, remainingLines)
            else {
                rotatedInput?.close()
                rotatedInput = null
            }
            // Each segment ends at the size read when the snapshot was taken, so lines appended
            // afterwards are not copied.
            val range = LogFileSegment(input, input.channel.position(), length)
            val rotatedRange = rotatedInput?.let { LogFileSegment(it, it.channel.position(), rotLength) }
            return LogSnapshotImpl(range, rotatedRange)
        } catch (e: Throwable) {
            input?.close()
            rotatedInput?.close()
            throw e
        }



    }
}
