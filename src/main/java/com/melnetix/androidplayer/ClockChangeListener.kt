package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Calls onClockChange (on the main thread) each time the system clock is set, between start() and
 * stop().
 */
class ClockChangeListener(
    private val context: Context,
    private val onClockChange: () -> Unit
) {
    /**
     * A single receiver instance, so stop unregisters exactly what start registered.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onClockChange()
        }
    }

    fun start() {
        // ACTION_TIME_CHANGED is "android.intent.action.TIME_SET", sent whenever the time is set,
        // by the user or by network time.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_CHANGED))
    }

    fun stop() {
        // Throws when start was not called before; Alarm keeps track of this with isListening.
        context.unregisterReceiver(receiver)
    }
}
