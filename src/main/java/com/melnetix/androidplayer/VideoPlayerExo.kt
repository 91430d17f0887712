package com.melnetix.androidplayer

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import kotlin.math.absoluteValue

/**
 * Seek margin of 500, presumably milliseconds like the other durations here.
 */
private const val DEFAULT_SEEK_MARGIN = 500

internal fun createExoPlayer(context: Context): ExoPlayer {

    val renderersFactory = DefaultRenderersFactory(context).apply {
        setMediaCodecSelector(PreferAcceleratedMediaCodecSelector())
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Extension renderers are switched on and accelerated codecs are preferred, so hardware
        // decoders are chosen first.
        experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(true)
    }

    return ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(RotatedMediaSourceFactory(DefaultMediaSourceFactory(context)))
        .setLoadControl(createLoadControl())
        .build()
}

private fun createLoadControl(): LoadControl {
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(5000, 5000, 2500, 5000)
        .build()
}

/**
 * A null overrideDuration becomes Long.MIN_VALUE, so no clip end is set and the whole stream
 * plays.
 */
internal fun createMediaItem(url: String, overrideDuration: Long?, rotation: MediaRotation?): MediaItem {
    return MediaItem.Builder()
        .setMediaId(url)
        .setUri(url)
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setEndPositionMs(overrideDuration ?: Long.MIN_VALUE)
                .setRelativeToDefaultPosition(true)
                .build()
        )
        .setTag(rotation?.let { MediaRotationTag(it) })
        .build()
}

internal fun getMediaItemUrl(mediaItem: MediaItem): String {
    return mediaItem.mediaId
}

@SuppressLint("SwitchIntDef")
internal fun errorMessage(error: ExoPlaybackException): String {
    // Unwraps the nested cause for known types; remote and unknown errors fall back to toString.
    return when (error.type) {
        ExoPlaybackException.TYPE_SOURCE -> errorMessage(error.sourceException)
        ExoPlaybackException.TYPE_RENDERER -> errorMessage(error.rendererException)
        ExoPlaybackException.TYPE_UNEXPECTED -> errorMessage(error.unexpectedException)
        ExoPlaybackException.TYPE_REMOTE -> error.toString()
        else -> "${error.toString()}"
    }
}

private fun errorMessage(exception: Exception): String {
    return exception.message ?: exception.toString()
}

internal fun MediaRotation.toDegrees(): Int {
    // Maps clockwise rotation to the opposite degrees, so CW_90 gives 270 and CW_270 gives 90.
    return when (this) {
        MediaRotation.CW_0 -> 0
        MediaRotation.CW_90 -> 270
        MediaRotation.CW_180 -> 180
        MediaRotation.CW_270 -> 90
    }
}

internal fun is90DegreeRotation(rotation: Int): Boolean {
    // absoluteValue covers negative angles, so -90 and 270 both count as 90-degree rotations.
    return (rotation % 180).absoluteValue == 90
}
