/*
 * Passes every call to base and changes only reads that return a format. That format is replaced
 * by a copy whose rotation degrees come from rotation.toDegrees(). Sample data, skips and errors
 * pass through untouched.
 */
package com.melnetix.androidplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.FormatHolder
import com.google.android.exoplayer2.decoder.DecoderInputBuffer
import com.google.android.exoplayer2.source.SampleStream
import java.io.IOException

internal class RotatedSampleStream(
    val base: SampleStream,
    private val rotation: MediaRotation
) : SampleStream {

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        val result = base.readData(formatHolder, buffer, readFlags)
        if (result == C.RESULT_FORMAT_READ) {
            // A null format stays null. Format is immutable, so a rebuilt copy replaces it in the
            // holder.
            formatHolder.format = formatHolder.format?.buildUpon()?.setRotationDegrees(rotation.toDegrees())?.build()
        }
        return result
    }

    override fun isReady(): Boolean {
        return base.isReady
    }

    @Throws(IOException::class)
    override fun maybeThrowError() {
        base.maybeThrowError()
    }

    override fun skipData(positionUs: Long): Int {
        return base.skipData(positionUs)
    }
}
