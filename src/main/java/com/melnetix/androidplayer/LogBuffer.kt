/*
 * Keeps the newest capacity log entries for display, taking appends from any thread but changing
 * the buffer only on the main looper. append adds to a locked queue and posts a message, and the
 * handler drains the whole queue into a reused list and applies it. Observers hear of removals
 * before appends, so their positions stay in step.
 */
package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.collection.CircularArray

class LogBuffer(private val capacity: Int) {
    private val queue = ArrayList<LogEntry>(256)
    private val buffer = CircularArray<LogEntry>(capacity)
    private val observers = mutableListOf<LogBufferObserver>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        private val queueCopy = ArrayList<LogEntry>(256)
        override fun handleMessage(msg: Message) {
            // One drain takes every queued entry, so other pending messages are dropped and a
            // burst becomes one update.
            removeCallbacksAndMessages(null)
            synchronized(queue) {
                queueCopy.addAll(queue)
                queue.clear()
            }
            // Applied outside the lock, so observers run without blocking appending threads.
            updateBuffer(queueCopy)
            queueCopy.clear()
        }
    }

    val size: Int
        get() = buffer.size()

    /**
     * Index 0 is the oldest kept entry.
     */
    operator fun get(index: Int): LogEntry = buffer[index]

    @Suppress("unused")
    fun addObserver(observer: LogBufferObserver) {
        observers.add(observer)
    }

    @Suppress("unused")
    fun removeObserver(observer: LogBufferObserver) {
        observers.remove(observer)
    }

    fun append(entry: LogEntry) {
        synchronized(queue) {
            queue.add(entry)
        }
        handler.sendEmptyMessage(0)
    }

    private fun updateBuffer(newEntries: ArrayList<LogEntry>) {
        // Enough old entries go so that size plus new entries fits capacity, e.g. size 10000,
        // capacity 10000, 3 new gives 3. Of more new entries than capacity, only the last
        // capacity entries are kept, and every old entry goes.
        val appended = newEntries.takeLast(capacity)
        val numToRemove = minOf(buffer.size(), appended.size + (buffer.size() - capacity))
        if (numToRemove > 0) {
            buffer.removeFromStart(numToRemove)
            notifyRemoved(numToRemove)
        }
        for (entry in appended) {
            buffer.addLast(entry)
        }
        notifyAppended(appended.size)
    }

    private fun notifyRemoved(count: Int) {
        for (observer in observers) {
            observer.onLogEntriesRemoved(count)
        }
    }

    private fun notifyAppended(count: Int) {
        for (observer in observers) {
            observer.onLogEntriesAppended(count)
        }
    }
}
