/*
 * Captures the activity's window with PixelCopy, which needs no consent, so the permission methods
 * do nothing and hasPermission is always true. When the display is off, a black bitmap of the
 * requested size is returned without touching the window. The ScreenCapture factory builds this
 * class only on API 24 and above.
 */
package com.melnetix.androidplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap

internal class ScreenCapturePixelCopy(private val activity: Activity) : ScreenCapture {
    override fun requestPermission(activity: Activity, requestCode: Int) {
        // No-op, we don't need any permissions for this method
    }

    override fun receivePermissionResult(resultCode: Int, data: Intent?) {
        // No-op
    }

    override fun revokePermission() {
        // No-op
    }

    override fun hasPermission(): Boolean {
        return true
    }

    override suspend fun takeScreenshot(width: Int, height: Int): Bitmap? {
        AppLog.info("Taking Screenshot...")
        if (activity.isDisplayPoweredOn()) {
            return takeScreenshot(
                activity.window,
                width,
                height
            )
        } else {
            AppLog.info("Screen is Off, Screenshot is black...")
            return blackScreenBitmap(width, height)
        }
    }
}
