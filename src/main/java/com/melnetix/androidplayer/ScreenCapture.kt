package com.melnetix.androidplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap

/**
 * requestPermission and receivePermissionResult pair up through the activity result for
 * requestCode.
 */
interface ScreenCapture {
    fun requestPermission(activity: Activity, requestCode: Int)
    fun receivePermissionResult(resultCode: Int, data: Intent?)
    fun revokePermission()
    fun hasPermission(): Boolean
    suspend fun takeScreenshot(width: Int, height: Int): Bitmap?
}
