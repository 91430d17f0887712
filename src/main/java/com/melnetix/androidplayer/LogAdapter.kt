/*
 * Shows LogBuffer entries in a RecyclerView, colored by priority. The adapter subscribes to the
 * buffer only while RecyclerView observers are registered, and it turns the buffer's front
 * removals and tail appends into item range notifications. After appends, each attached list that
 * was already at the bottom scrolls to the newest entry on the next animation frame, so a list the
 * user scrolled up stays where it is.
 */
package com.melnetix.androidplayer

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Opaque ARGB; toInt is needed because the literal exceeds Int's range.
 */
private const val LIGHT_RED = 0xFFFF4040.toInt()

private fun color(entry: LogEntry) = when (entry.priority) {
    Log.WARN -> Color.YELLOW
    Log.ERROR -> LIGHT_RED
    else -> Color.WHITE
}

class LogAdapter(private val logBuffer: LogBuffer) : RecyclerView.Adapter<LogViewHolder>() {
    private val recyclerViews = mutableListOf<RecyclerView>()
    private val logBufferObserver = object : LogBufferObserver {
        override fun onLogEntriesRemoved(count: Int) = notifyItemRangeRemoved(0, count)
        override fun onLogEntriesAppended(count: Int) {
            // The buffer has already grown by count, so the new entries are its last count
            // positions.
            notifyItemRangeInserted(logBuffer.size - count, count)
            for (recyclerView in recyclerViews) {
                if (shouldAutoScroll(recyclerView)) {
                    recyclerView.postOnAnimation { scrollToBottom(recyclerView) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LogViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_log_entry, parent, false),
    )

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val entry = logBuffer[position]
        val date = AppLog.formatDate(entry.date)
        val color = color(entry)
        holder.dateField.text = "$date "
        holder.dateField.setTextColor(color)
        holder.messageField.text = entry.message
        holder.messageField.setTextColor(color)
    }

    override fun getItemCount() = logBuffer.size

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // Checked before super so only the first observer subscribes to the buffer, while
        // unregister checks after super so only the last observer to leave unsubscribes.
        if (!hasObservers()) {
            logBuffer.addObserver(logBufferObserver)
        }
        super.registerAdapterDataObserver(observer)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        if (!hasObservers()) {
            logBuffer.removeObserver(logBufferObserver)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.add(recyclerView)
        scrollToBottom(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)
    }

    private fun shouldAutoScroll(recyclerView: RecyclerView) = with(recyclerView) {
        // True when the visible part reaches the end, e.g. range 1000, offset 600 and extent 400.
        computeVerticalScrollRange() <= computeVerticalScrollOffset() + computeVerticalScrollExtent()
    }

    private fun scrollToBottom(recyclerView: RecyclerView) =
        recyclerView.scrollToPosition(itemCount - 1)
}
