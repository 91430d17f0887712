/*
 * Captures a fresh screenshot, scaled by the sequence's screenshot scale or by 2.0 when there is
 * no sequence. It uploads the screenshot as JPEG at quality 90, then checks for a green screen.
 */
package com.melnetix.androidplayer

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal class SendScreenshot(
    private val player: Player,
    private val playerId: String
) {
    suspend operator fun invoke() {
        val screenShot = player.checkScreenShotSolid(
            player.playerContent.sequence?.screenshotScale ?: 2.0f
        )
        // A null bitmap skips the upload but not the green check below.
        screenShot.bitmap?.let { bitmap ->
            val array = ByteArrayOutputStream().use { baos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                baos
            }.toByteArray()
            val isUpdated = player.client.sendScreenshot(
                playerId,
                array,
                screenShot.playingMediaId,
                screenShot.isSolidColor ?: false
            )
            if (isUpdated) {
                AppLog.info("Screenshot updated")
            }
        }
        // This runs even when no bitmap was captured, and only an explicit true triggers the
        // report and reboot.
        if (screenShot.isSolidColorSimilarToGreen == true) {
            player.reportAndReboot()
        }
    }
}
