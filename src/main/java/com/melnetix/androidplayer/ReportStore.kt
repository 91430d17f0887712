package com.melnetix.androidplayer

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.FileInputStream
import java.io.RandomAccessFile

private const val chunkMaxSize = 128 * 1024L

class ReportStore<EventType>(
  private val path: File,
  private val serialize: (EventType) -> String,
) {
  private val mainScope = MainScope()
  private val mutex = Mutex()
  private val queue = ArrayList<EventType>()

  private var totalSize: Long = 0L
  private var chunkId: Long = 0
  private var chunkSize: Int = 0
  private lateinit var outputStream: BufferedOutputStream

  init {
    path.mkdirs()
    // The temporary file is only scratch space for shifting a chunk, so any leftover copy is
    // discarded at startup.
    tmpFile.delete()

    // Writing resumes in the highest-numbered chunk, or chunk 0 when none exists.
    val chunkId = lastChunkId()
    ensureLinefeedAtEof(chunkFile(chunkId)) // If a chunk is corrupted (no EOF linefeed), it affects this chunk only.

    totalSize = computeTotalSize() // TODO do this best in background ("optimize chunking").

    openChunk(chunkId)
  }

  suspend fun size(): Long = mutex.withLock { totalSize }

  data class ReadResult(
    val entries: List<String>,
    val readSize: Long,
  )

  /**
   * Logs an event.
   */
  fun log(event: EventType) {
    /**
     * Only the push that finds the queue empty starts a flush; later events join that batch until
     * flushQueue drains it under the mutex.
     */
    val firstEvent = queuePush(event)
    if (firstEvent) {
      mainScope.launch(Dispatchers.IO) {
        flushQueue()
      }
    }
  }

  /**
   * Reads entries from the log, starting from the beginning, until the provided total size is
   * exceeded. The total size is only applied after adding an entry; the decision is made before.
   * In that way, even if a single entry exceeds [maxSize], it is returned (no overflow could
   * occur since all data is already in memory).
   */
  suspend fun read(
    maxSize: Long,
  ): ReadResult = withContext(Dispatchers.IO) {
    mutex.withLock {
      val entries = ArrayList<String>()
      var totalEventBytesSize = 0L

      chunks@ for (chunkId in chunkIds()) {
        val bytes = chunkFile(chunkId).readBytes()
        var eventByteIndex = 0
        for ((idx, byte) in bytes.withIndex()) {
          if (byte == '\n'.code.toByte()) { // End of an event.
            val readEventByteCount = idx + 1 - eventByteIndex

            // The check runs before the entry is added, so the first entry is always returned even
            // when it alone exceeds maxSize; later entries stop the scan once they would not fit.
            if (readEventByteCount > (maxSize - totalEventBytesSize) && totalEventBytesSize > 0L) {
              // Without the [totalEventBytesSize] check, a single event that exceeds [maxSize]
              // would never be returned. In order to avoid this, at least one event is always
              // added before stopping.
              break@chunks
            }

            entries.add(bytes.decodeToString(eventByteIndex, idx))
            totalEventBytesSize += readEventByteCount
            eventByteIndex = idx + 1
          }
        }
        // Trailing bytes without a linefeed are counted in readSize but not returned, so a later
        // pop also removes them.
        totalEventBytesSize += bytes.size - eventByteIndex // Reads all event bytes even if the event is not done.
      }

      ReadResult(entries, totalEventBytesSize)
    }
  }

  /**
   * Removes [readSize] bytes of the log starting from the beginning, as returned by the previous [read].
   */
  suspend fun pop(readSize: Long) {
    // Note that even if a new event was added after a [read], the data are not actually lost
    // since chunks are pruned from left to right.
    withContext(Dispatchers.IO) {
      mutex.withLock {
        var bytesToRemove = readSize

        for (chunkId in chunkIds()) {
          if (bytesToRemove <= 0) {
            break
          }

          val file = chunkFile(chunkId)
          var deletedBytes = file.length()
          // A chunk fully covered by the remaining count is deleted; only the last touched chunk
          // is shifted, and its removed bytes are whatever shiftFileBytes reports.
          if (deletedBytes <= bytesToRemove) {
            file.delete()
          } else {
            deletedBytes = shiftFileBytes(file, bytesToRemove, tmpFile)
          }
          bytesToRemove -= deletedBytes
          totalSize -= deletedBytes

          // The open stream points at the old file, which may have been deleted or rewritten;
          // reopening makes later writes land in the current file and rereads chunkSize from its
          // length.
          if (chunkId == this@ReportStore.chunkId) {
            reopenChunk()
          }
        }
      }
    }
  }

  /**
   * Removes all entries of the log.
   */
  suspend fun clear() {
    withContext(Dispatchers.IO) {
      mutex.withLock {
        for (chunkId in chunkIds()) {
          chunkFile(chunkId).delete()
        }

        totalSize = 0L
        // All chunk files are gone, so numbering restarts at 0 with an empty file.
        resetChunk()
      }
    }
  }

  private suspend fun flushQueue() {
    mutex.withLock {
      val events = queuePopAll() ?: return

      for (event in events) {
        val eventBytes = serialize(event).toByteArray()
        val eventSize = eventBytes.size + 1

        // The chunkSize check keeps an oversized entry from opening empty chunks; it is written
        // alone into the current empty chunk.
        if ((chunkSize + eventSize) > chunkMaxSize && chunkSize > 0) {
          // Chunking: when writing a chunk exceeding [chunkMaxSize], it writes the entry in a new
          // chunk. If a single entry is greater than [chunkMaxSize], it will be in its own chunk.
          nextChunk()
        }

        outputStream.write(eventBytes)
        outputStream.write('\n'.code)
        chunkSize += eventSize
        totalSize += eventSize
      }

      // One flush per batch keeps all its events on disk before the lock is released.
      outputStream.flush()
    }
  }

  private fun queuePush(event: EventType): Boolean {
    synchronized(queue) {
      val firstEvent = queue.isEmpty()
      queue.add(event)
      return firstEvent
    }
  }

  private fun queuePopAll(): List<EventType>? {
    synchronized(queue) {
      if (queue.isNotEmpty()) {
        val events = queue.toList()
        queue.clear()
        return events
      }
    }
    return null
  }

  private fun openChunk(chunkId: Long, truncate: Boolean = false) {
    this@ReportStore.chunkId = chunkId
    // Appending keeps existing content, so chunkSize becomes the current file length; with
    // truncate the file starts at zero.
    val fileOutputStream = FileOutputStream(chunkFile(chunkId), truncate.not())
    chunkSize = fileOutputStream.channel.position().toInt()
    outputStream = BufferedOutputStream(fileOutputStream, 8 * 1024)
  }

  private fun reopenChunk() {
    outputStream.close()
    openChunk(chunkId)
  }

  private fun nextChunk() {
    outputStream.close()
    openChunk(chunkId + 1, truncate = true)
  }

  private fun resetChunk() {
    outputStream.close()
    openChunk(0L, truncate = true)
  }

  private fun chunkFile(chunkId: Long) = File(path, chunkId.toString())

  private val tmpFile get() = File(path, "tmp")

  /**
   * Only names that parse as numbers are chunks, which skips the temporary file; sorting
   * numerically keeps chunk 10 after chunk 9.
   */
  private fun chunkIds() = path.list()
    ?.toList()
    .orEmpty()
    .mapNotNull { it.toLongOrNull() }
    .sorted()

  private fun lastChunkId() = chunkIds().lastOrNull() ?: 0L

  private fun computeTotalSize() = chunkIds()
    .sumOf { chunkFile(it).length() }

}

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
