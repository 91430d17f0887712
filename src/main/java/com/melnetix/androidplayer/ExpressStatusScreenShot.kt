/*
 * Uploads an already captured screenshot by compressing its bitmap to JPEG at quality 90, then
 * sending it with the playing media id and solid-colour flag.
 */
package com.melnetix.androidplayer

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal class ExpressStatusScreenShot(
    private val screenShot: ScreenShot,
    private val player: Player,
    private val playerId: String
) {
    suspend operator fun invoke() {
        // The bitmap must be non-null here, since the non-null assertion throws before anything is
        // sent.
        val array = ByteArrayOutputStream().use { baos ->
            screenShot.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            baos
        }.toByteArray()
        // A null solid-colour flag is sent as false.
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
}
