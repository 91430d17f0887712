package com.melnetix.androidplayer

import android.content.Context
import android.os.Handler
import android.os.Message
import java.time.Duration
import java.time.Instant

/**
 * Calls onAlarm on the main thread with the armed instant once that time comes; a time already
 * past goes off at once. Only one time is armed at a time; set replaces it.
 *
 * The wait is counted on the main looper's uptime clock, like Timer, so it does not follow a
 * change of the wall clock. When the clock is set while the alarm is armed, the alarm is disarmed
 * and onClockChanged is called instead, for the owner to arm it again or give up.
 */
class Alarm(
    context: Context,
    private val onAlarm: (Instant) -> Unit,
    private val onClockChanged: () -> Unit
) {
    companion object {
        private const val ALARM_MSG = 0
    }

    /**
     * Delays run on the main looper's uptime clock, so a wall clock change does not move them.
     */
    private val handler = object : Handler(context.mainLooper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == ALARM_MSG) {
                // The listener is stopped before onAlarm runs, so onAlarm can call set again and
                // register it anew.
                stopClockChangeListener()
                onAlarm(msg.obj as Instant)
            }
        }
    }

    /**
     * A pending message is dropped on a clock change, because its delay was counted from the old
     * time.
     */
    private val clockChangeListener = ClockChangeListener(context) {
        cancel()
        onClockChanged()
    }
    /**
     * Guards register and unregister so each happens once; unregisterReceiver throws for a
     * receiver that is not registered.
     */
    private var isListening = false

    /**
     * False again once the alarm has gone off, so onAlarm may arm the next time.
     */
    val isActive: Boolean
        get() = handler.hasMessages(ALARM_MSG)

    /**
     * Null only disarms.
     */
    fun set(time: Instant?) {
        cancel()
        if (time == null)
            return

        // Rounded up to whole milliseconds, so the alarm never goes off before its time.
        val delay = (Duration.between(Instant.now(), time).toNanos() + 999_999) / 1_000_000
        // Example: 2_000_001 ns ahead gives (2_000_001 + 999_999) / 1_000_000 = 3 ms. A time in
        // the past gives a negative delay, sent as 0.
        handler.sendMessageDelayed(handler.obtainMessage(ALARM_MSG, time), delay.coerceAtLeast(0))
        if (!isListening) {
            clockChangeListener.start()
            isListening = true
        }
    }

    fun cancel() {
        handler.removeMessages(ALARM_MSG)
        stopClockChangeListener()
    }

    private fun stopClockChangeListener() {
        if (isListening) {
            clockChangeListener.stop()
            isListening = false
        }
    }
}
