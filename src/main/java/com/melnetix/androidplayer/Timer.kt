/*
 * A one-shot timeout on the main looper: start() posts a message delayed by duration milliseconds,
 * and onTimeout runs on the main thread when it arrives. The timer counts as running while that
 * message is pending, while isStarted stays true from start() until stop().
 */
package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import android.os.Message

class Timer(
    duration: Long? = null,
    start: Boolean = false,
    private val onTimeout: (Timer) -> Unit = {}
) {
    companion object {
        private const val TIMEOUT_MSG = 0
    }

    var duration = duration
        set(value) {
            if (value == field) {
                return
            }
            field = value
            // A pending timeout restarts from now with the new value.
            if (isRunning) {
                reset()
            }
        }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == TIMEOUT_MSG) {
                onTimeout(this@Timer)
            }
        }
    }

    private var isStarted = false

    init {
        if (start)
            start()
    }

    private val isRunning: Boolean
        get() = handler.hasMessages(TIMEOUT_MSG)

    fun start() {
        isStarted = true
        if (!isRunning) {
            duration?.also { handler.sendEmptyMessageDelayed(TIMEOUT_MSG, it) }
        }
    }

    fun stop() {
        isStarted = false
        handler.removeCallbacksAndMessages(null)
    }

    fun restart() {
        stop()
        start()
    }

    fun reset() {
        // Re-arms only a started timer, even one that has already fired; with duration 5000,
        // started at 0 and reset at 3000, it fires at 8000.
        if (isStarted) {
            stop()
            start()
        }
    }
}
