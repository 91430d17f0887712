package com.melnetix.androidplayer

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val BRING_TO_FRONT_DELAY = 30000L
const val CLOSE_SIDEBAR_DELAY = 30000L
const val SECRET_UNLOCK_PIN = "1920"

private fun ProgressBar.setProgressLong(value: Long, max: Long) {
    // Int-sized values can be set directly; larger ones are scaled below.
    if (max <= Integer.MAX_VALUE) {
        this.max = max.toInt()
        progress = value.toInt()
    } else {
        // Scale both values down so that max fits in an Int
        val bitShift = Int.SIZE_BITS + 1 - max.countLeadingZeroBits()
        this.max = (max shr bitShift).toInt()
        progress = (value shr bitShift).toInt()
    }
}

private fun screenSize(windowManager: WindowManager): Point {
    return Point().also {
        // getRealSize includes system decoration areas, so this is the full physical display size.
        windowManager.defaultDisplay.getRealSize(it)
    }
}

/**
 * An invalid ID is reported differently depending on whether the player was identified by player
 * ID or by UUID.
 */
private fun loadingErrorStringRes(error: PlayerLoadingError, isPlayerID: Boolean): Int {
    return when (error) {
        PlayerLoadingError.CONNECTION_FAILED -> R.string.loading_error_connection_failed
        PlayerLoadingError.INVALID_PLAYER_ID ->
            if (isPlayerID) {
                R.string.loading_error_invalid_player_id
            } else {
                R.string.loading_error_player_uuid_not_connected
            }

        PlayerLoadingError.CANNOT_LOAD_CONTENT -> R.string.loading_error_cannot_load_content
        PlayerLoadingError.NO_CONTENT_SCHEDULED -> R.string.loading_error_no_content_scheduled
    }
}

/**
 * Whether the device is known to need the portrait layout workaround.
 */
private fun needPortraitWorkaround(context: Context): Boolean {
    return (isAndroidTV(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
            isAmazonFireTV(context) ||
            (Build.MANUFACTURER == "TPV" && Build.MODEL == "Tinian") ||
            (Build.BOARD == "exdroid" && Build.MODEL == "MBOX")
}

private fun isAndroidTV(context: Context): Boolean {
    val mode = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
    return mode == Configuration.UI_MODE_TYPE_TELEVISION
}

private fun isAmazonFireTV(context: Context): Boolean {
    return context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

/**
 * Turns the screenshot back by the opposite angle to the layout rotation. An unrotated layout
 * returns the same bitmap without copying.
 */
private suspend fun rotateScreenshot(bitmap: Bitmap, layoutRotation: LayoutRotation): Bitmap {
    val angle = when (layoutRotation) {
        LayoutRotation.CW_0 -> return bitmap
        LayoutRotation.CW_90 -> 270f  // Equivalent to -90
        LayoutRotation.CW_180 -> 180f
        LayoutRotation.CW_270 -> 90f
    }

    // Runs the bitmap transform off the caller's thread, since it allocates and processes a
    // full-size bitmap.
    return withContext(Dispatchers.Default) {
        val matrix = Matrix().apply {
            postRotate(angle)
        }

        Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }
}

/**
 * Top-row and numpad digits both map to 0..9. Any other key gives -1.
 */
private fun keyCodeDigit(keyCode: Int): Int {
    return when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> -1
    }
}
