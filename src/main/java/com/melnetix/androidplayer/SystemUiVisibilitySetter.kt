/*
 * Keeps a decor view's system UI flags at a target value: set applies them at once, setDelayed
 * applies them after a delay, and the listener records what the window reports. Whenever the low
 * three bits of reported and target flags differ, a main-looper runnable reapplies the target each
 * second until they match.
 */
package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import android.view.View

internal class SystemUiVisibilitySetter(private val decorView: View) {

    private val handler = Handler(Looper.getMainLooper())

    private val restore = Runnable {
        restore()
    }

    private var targetVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    /**
     * Starts as SYSTEM_UI_FLAG_VISIBLE, so until the listener first fires, needRestore compares
     * the target against that value.
     */
    private var windowVisibility = View.SYSTEM_UI_FLAG_VISIBLE

    init {
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            onWindowSystemUiVisibilityChanged(visibility)
        }
    }

    fun get() = targetVisibility

    fun set(value: Int) {
        targetVisibility = value

        decorView.systemUiVisibility = value

        // Removing before posting keeps at most one restore pending.
        handler.removeCallbacks(restore)

        if (needRestore()) {
            handler.postDelayed(restore, 1000)
        }
    }

    fun setDelayed(value: Int, delay: Long){
        targetVisibility = value

        handler.removeCallbacks(restore)
        // Posts without checking needRestore, since the flags are not applied until restore runs.
        handler.postDelayed(restore, delay)
    }

    fun destroy() {
        decorView.setOnSystemUiVisibilityChangeListener(null)

        handler.removeCallbacks(restore)
    }

    private fun onWindowSystemUiVisibilityChanged(visibility: Int) {
        windowVisibility = visibility

        handler.removeCallbacks(restore)

        if (needRestore()) {
            handler.postDelayed(restore, 1000)
        }
    }

    // Compares the low profile, hide navigation and fullscreen bits.
    private fun needRestore(): Boolean {
        // For example, target 0x6 against window 0x2 differs, so a restore is scheduled; higher
        // bits never trigger one.
        return (windowVisibility and 0x7) != (targetVisibility and 0x7)
    }

    // Reapplies the target flags every second until the window reports them.
    private fun restore() {
        decorView.systemUiVisibility = targetVisibility

        if (needRestore()) {
            handler.postDelayed(restore, 1000)
        }
    }
}
