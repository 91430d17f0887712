/*
 * Holds a MediaProjection obtained from the user's consent. requestPermission launches the system
 * capture intent, receivePermissionResult turns the returned Intent into a projection, and
 * revokePermission stops and drops it. takeScreenshot throws unless a projection is held, then
 * captures through the projection helper in ScreenCapture.kt.
 */
package com.melnetix.androidplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

internal class ScreenCaptureMediaProjection(context: Context) : ScreenCapture {

    private val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    private var projection: MediaProjection? = null

    override fun requestPermission(activity: Activity, requestCode: Int) {
        val screenCaptureIntent = projectionManager.createScreenCaptureIntent()
        activity.startActivityForResult(screenCaptureIntent, requestCode)
    }

    override fun receivePermissionResult(resultCode: Int, data: Intent?) {
        // A null Intent leaves any earlier projection in place.
        if (data == null) {
            return
        }

        // getMediaProjection returns null when the result code is not RESULT_OK, and hasPermission
        // then reports false.
        projection = projectionManager.getMediaProjection(resultCode, data)
    }

    /**
     * Stopping before clearing ends the projection, and a later capture needs a new consent.
     */
    override fun revokePermission() {
        projection?.stop()
        projection = null
    }

    override fun hasPermission(): Boolean {
        return projection != null
    }

    override suspend fun takeScreenshot(width: Int, height: Int): Bitmap? {
        AppLog.info("Taking Screenshot...")
        if (!hasPermission()) {
            throw Exception("No permission granted")
        }
        return takeScreenshot(projection!!, width, height)
    }
}
