/*
 * Image view that decodes the file at path into a bitmap sized to its current layout, on the main
 * scope, and lets callers suspend until that decode finishes. loadFile clears the old image and
 * decodes at once only if the view already has a settled, nonzero size; otherwise the next
 * onLayout starts it. Each new decode cancels the job before it.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class PlayerImageView (
    context: Context
) : AppCompatImageView (context) {

    var path : String? = null
        private set

    private var bitmap: Bitmap? = null
    private var job : Job? = null
    private val mainScope = MainScope()
    private val loadedEvent = WaitableEvent()

    fun loadFile (path: String) {
        job?.cancel()
        loadedEvent.reset()
        bitmap = null
        job = null
        this.path = path
        setImageDrawable(null)
        // With a layout pass pending, onLayout will load at the new size, so decoding now would be
        // wasted.
        if (!isLayoutRequested) {
            if (width > 0 && height > 0)
                reloadImageFile(width, height)
        }
    }

    suspend fun awaitLoaded() {
        loadedEvent.await()
    }

    /**
     * Cancels only the running decode; mainScope itself is not cancelled.
     */
    fun destroy() {
        job?.cancel()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A 800×600 bitmap after a resize to 1024×768 triggers a reload; a failed decode leaves
        // bitmap null, so every layout retries it.
        if (bitmap == null || bitmap!!.width != width || bitmap!!.height != height) {
            reloadImageFile(width, height)
        }
    }

    private fun reloadImageFile (width: Int, height: Int) {
        if (path == null)
            return

        job?.cancel()
        job = mainScope.launch {
            bitmap = readImageFile(
                path!!,
                width.coerceAtLeast(1),
                height.coerceAtLeast(1)
            )

            if (bitmap == null)
                AppLog.error("Cannot decode image file")

            setImageBitmap(bitmap)
            // Signals even when decoding failed, so awaitLoaded does not hang on a bad file.
            loadedEvent.signal()
            job = null
        }
    }

}
