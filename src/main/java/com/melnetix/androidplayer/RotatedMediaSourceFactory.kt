/*
 * Builds each source through base and wraps it in RotatedMediaSource only when the item's local
 * configuration tag is a MediaRotationTag. Items with no local configuration, or with any other
 * tag, come back as base built them. Supported types, DRM and error policy setters go straight to
 * base.
 */
package com.melnetix.androidplayer

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

internal class RotatedMediaSourceFactory(
    private val base: MediaSource.Factory
) : MediaSource.Factory {

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val source = base.createMediaSource(mediaItem)
        // The tag is null when the item has no local configuration, and that case takes the
        // unwrapped branch.
        val tag = mediaItem.localConfiguration?.tag
        if (tag is MediaRotationTag) {
            return RotatedMediaSource(source, tag.rotation)
        } else {
            return source
        }
    }

    override fun getSupportedTypes(): IntArray {
        return base.supportedTypes
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        return base.setDrmSessionManagerProvider(drmSessionManagerProvider)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return base.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }
}
