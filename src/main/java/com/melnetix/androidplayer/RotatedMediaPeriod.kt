/*
 * Sits between the player and an inner MediaPeriod and changes only the streams it hands out.
 * selectTracks first unwraps RotatedSampleStream entries left from an earlier call, lets base fill
 * the shared streams array, and then rewraps the video entries. The wrapped streams rewrite each
 * format they read. RotatedMediaSource creates these periods and relies on the public base field
 * to give base's own period back on release.
 */
package com.melnetix.androidplayer

import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.SampleStream
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import java.io.IOException

/**
 * Wraps a MediaPeriod so the video streams it hands out report the given rotation. Every call
 * other than selectTracks goes straight to base, and base's prepare notices name the wrapper.
 */
internal class RotatedMediaPeriod(
    val base: MediaPeriod,
    private val rotation: MediaRotation
) : MediaPeriod {

    /**
     * The streams array is both input and output, and its slot i lines up with selections[i].
     * Slots are rewritten in place, both before and after base runs.
     */
    override fun selectTracks(
        selections: Array<out ExoTrackSelection>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream>,
        streamResetFlags: BooleanArray,
        positionUs: Long
    ): Long {
        // Base gets back its own streams in place of the wrappers of an earlier selection.
        streams.forEachIndexed { index, stream -> if (stream is RotatedSampleStream) streams[index] = stream.base }
        // Base sees only its own streams, so it can keep, replace or null each slot as it would
        // without the wrapper. Its returned position is passed on unchanged.
        val result = base.selectTracks(
            selections,
            mayRetainStreamFlags,
            streams,
            streamResetFlags,
            positionUs
        )

        // Wrap video streams so the formats they emit carry the rotation
        selections.forEachIndexed { index, selection ->
            val stream = streams[index]
            // A null selection (a disabled slot) or a missing MIME type counts as not video. For
            // example, "video/avc" gives true and "audio/mp4a-latm" gives false.
            val isVideo =
                selection?.selectedFormat?.sampleMimeType?.startsWith("video/")
                    ?: false

            // Empty slots stay null.
            if (isVideo && stream != null) {
                // A stream that base kept from the last call was unwrapped at the top, so
                // rewrapping here never nests one wrapper inside another.
                streams[index] = RotatedSampleStream(stream, rotation)
            }
        }

        return result
    }

    override fun continueLoading(positionUs: Long): Boolean {
        return base.continueLoading(positionUs)
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        return base.discardBuffer(positionUs, toKeyframe)
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
        return base.getAdjustedSeekPositionUs(positionUs, seekParameters)
    }

    override fun getBufferedPositionUs(): Long {
        return base.bufferedPositionUs
    }

    override fun getNextLoadPositionUs(): Long {
        return base.nextLoadPositionUs
    }

    override fun getTrackGroups(): TrackGroupArray {
        return base.trackGroups
    }

    override fun isLoading(): Boolean {
        return base.isLoading
    }

    @Throws(IOException::class)
    override fun maybeThrowPrepareError() {
        base.maybeThrowPrepareError()
    }

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        base.prepare(object : MediaPeriod.Callback {
            // The callback receives the wrapper, which is the object createPeriod handed out,
            // rather than base.
            override fun onPrepared(mediaPeriod: MediaPeriod) = callback.onPrepared(this@RotatedMediaPeriod)
            override fun onContinueLoadingRequested(source: MediaPeriod) =
                callback.onContinueLoadingRequested(this@RotatedMediaPeriod)
        }, positionUs)
    }

    override fun readDiscontinuity(): Long {
        return base.readDiscontinuity()
    }

    override fun reevaluateBuffer(positionUs: Long) {
        base.reevaluateBuffer(positionUs)
    }

    override fun seekToUs(positionUs: Long): Long {
        return base.seekToUs(positionUs)
    }
}
