package com.melnetix.androidplayer

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Upper bound in bytes for one report chunk: 128 * 1024 = 131072.
 */
const val REPORT_MAX_CHUNK_SIZE = 128L *1024
private const val LF: Byte = 10 // \n char

fun ensureLinefeedAtEof(file: File) {
    if (!file.exists()) return
    RandomAccessFile(file, "rw").use {
        val length = it.length()
        if (length == 0L) return
        // A report file that doesn't end with a linefeed has an interrupted last write.
        //  Here we check the last written byte is a linefeed.
        it.seek(length - 1)
        if (it.readByte() != LF) {
            AppLog.warn("Corrupted report file, some data may have been lost")
            // Appending the missing linefeed makes the next write start on a fresh line instead of
            // joining the broken last one.
            it.writeByte(LF.toInt())
        }
    }
}

/**
 * Drops the first byteOffset bytes by copying the rest to tmpFile and renaming it over file;
 * returns how many bytes were actually skipped, which can be fewer than byteOffset near the end of
 * the file.
 */
fun shiftFileBytes(file: File, byteOffset: Long, tmpFile: File): Long {
    val skip = file.inputStream().use {
        val skippedBytes = it.skip(byteOffset)
        tmpFile.outputStream().use { out -> it.copyTo(out) }
        skippedBytes
    }
    // The rename runs only after both streams are closed, so the copy is complete when it replaces
    // the file.
    tmpFile.renameTo(file)
    return skip
}
