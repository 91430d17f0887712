/*
 * Wraps a MediaSource so that each period it creates is a RotatedMediaPeriod carrying the same
 * rotation. Listeners, enable, disable, prepare and release pass to base unchanged. createPeriod
 * and releasePeriod must be paired: releasePeriod expects a wrapper made here and hands base the
 * inner period it wraps.
 */
package com.melnetix.androidplayer

import android.os.Handler
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException

internal class RotatedMediaSource(
    private val base: MediaSource,
    private val rotation: MediaRotation
) : MediaSource {

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        // Base creates the real period, and only the wrapper leaves this method.
        return RotatedMediaPeriod(base.createPeriod(id, allocator, startPositionUs), rotation)
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // The cast throws ClassCastException for any period this source did not create. Base only
        // ever gets back the period it made itself.
        base.releasePeriod((mediaPeriod as RotatedMediaPeriod).base)
    }

    override fun addDrmEventListener(handler: Handler, eventListener: DrmSessionEventListener) {
        base.addDrmEventListener(handler, eventListener)
    }

    override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
        base.addEventListener(handler, eventListener)
    }

    override fun disable(caller: MediaSource.MediaSourceCaller) {
        base.disable(caller)
    }

    override fun enable(caller: MediaSource.MediaSourceCaller) {
        base.enable(caller)
    }

    override fun getMediaItem(): MediaItem {
        return base.mediaItem
    }

    @Throws(IOException::class)
    override fun maybeThrowSourceInfoRefreshError() {
        base.maybeThrowSourceInfoRefreshError()
    }

    override fun prepareSource(caller: MediaSource.MediaSourceCaller, mediaTransferListener: TransferListener?, playerId: PlayerId) {
        base.prepareSource(caller, mediaTransferListener, playerId)
    }

    override fun releaseSource(caller: MediaSource.MediaSourceCaller) {
        base.releaseSource(caller)
    }

    override fun removeDrmEventListener(eventListener: DrmSessionEventListener) {
        base.removeDrmEventListener(eventListener)
    }

    override fun removeEventListener(eventListener: MediaSourceEventListener) {
        base.removeEventListener(eventListener)
    }
}
