/*
 * Routes WebView console messages into AppLog and provides byte-level helpers for reading the tail
 * of a log file. seekLinesBackward scans backward in 8 KiB blocks for newlines and leaves the
 * stream's channel just after the newline that starts the requested last lines. copyUntil then
 * streams from that position to an end offset, so seeking must come first.
 */
package com.melnetix.androidplayer

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min

private const val MAX_LOG_FILE_LENGTH = 1024 * 1024 * 10
internal const val MAX_LOG_BUFFER_ENTRIES = 10000

fun AppLog.logJs(msg: ConsoleMessage) = log(
    when (msg.messageLevel()) {
        MessageLevel.WARNING -> Log.WARN
        MessageLevel.ERROR -> Log.ERROR
        MessageLevel.DEBUG -> Log.DEBUG
        else -> Log.INFO
    },
    "WebView: ${msg.sourceId()}:${msg.lineNumber()}: ${msg.message()}",
)

/*
Seeks backward to the specified number of lines from the end of the file. Leaves the stream at
this position.
 */
fun FileInputStream.seekLinesBackward(fileSize: Long, lines: Int): Int {
    check(lines > 0)
    val buffer = ByteArray(8192)
    // The final byte is skipped so a trailing newline does not count, e.g. a 100-byte file scans
    // bytes 98 down to 0.
    val sentinel = max(fileSize - 1, 0)
    var numLeft = lines
    // Subtracting 1 keeps remainder in 1..8192, e.g. sentinel 8192 gives cursor 0 and remainder
    // 8192 rather than an empty block.
    var cursor = (sentinel - 1) / buffer.size
    var remainder = (sentinel - cursor * buffer.size).toInt()

    while (cursor > -1) {
        channel.position(cursor * buffer.size)
        readFully(buffer, 0, remainder)
        for (n in remainder - 1 downTo 0) {
            if (buffer[n] == '\n'.code.toByte()) {
                if (--numLeft == 0) {
                    channel.position(cursor * buffer.size + n + 1)
                    return numLeft
                }
            }
        }
        cursor--
        remainder = buffer.size
    }

    // With too few newlines the file start begins the first line, e.g. 5 lines asked and 3
    // newlines found returns 1.
    channel.position(0)
    return numLeft - 1
}

private fun InputStream.readFully(buffer: ByteArray, offset: Int, length: Int): Int {
    var xOffset = offset
    var xLength = length
    // read may return fewer bytes than asked, so this loops until length is filled; a negative
    // result means the stream ended early.
    while (xLength > 0) {
        val bytesRead = read(buffer, xOffset, xLength)
        if (bytesRead < 0) {
            return bytesRead
        }
        xOffset += bytesRead
        xLength -= bytesRead
    }
    return 0
}

/*
Copies from the current position to the end position, or until the end of the file.
 */
fun FileInputStream.copyUntil(out: OutputStream, endPosition: Long) {
    // A position already past endPosition copies nothing.
    var numUnread = max(endPosition - channel.position(), 0)
    val buffer = ByteArray(8192)
    while (numUnread > 0) {
        val numRead = read(buffer, 0, min(numUnread, buffer.size.toLong()).toInt())
        if (numRead < 0) {
            break
        }
        out.write(buffer, 0, numRead)
        numUnread -= numRead
    }
}
