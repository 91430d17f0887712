/*
 * Encodes the held bitmap as JPEG at quality 90 and returns the bytes, giving a new array each
 * call.
 */
package com.melnetix.androidplayer

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

class LiveScreenshotJpeg(private val bitmap: Bitmap) {
    operator fun invoke(): ByteArray {
        return ByteArrayOutputStream().use { baos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            baos
        }.toByteArray()
    }
}
