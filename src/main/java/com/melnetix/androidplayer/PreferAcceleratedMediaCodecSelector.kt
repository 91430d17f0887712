/*
 * Reorders ExoPlayer's decoder list so hardware-accelerated codecs come first, except for audio on
 * mt5891 hardware, where software codecs come first. Because sortedBy is stable, codecs in each
 * group keep MediaCodecUtil's order.
 */
package com.melnetix.androidplayer

import android.os.Build

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil

import java.util.Collections

internal class PreferAcceleratedMediaCodecSelector : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val decoderInfos = MediaCodecUtil.getDecoderInfos(
            mimeType, requiresSecureDecoder, requiresTunnelingDecoder
        )

        val sortedInfos =
            if (!preferSoftwareCodec(mimeType))
                decoderInfos.sortedBy { if (it.hardwareAccelerated) 0 else 1 }
            else
                decoderInfos.sortedBy { if (it.hardwareAccelerated) 1 else 0 }

        return Collections.unmodifiableList(sortedInfos)
    }

    /**
     * Only audio MIME types on that one hardware name prefer software; video always prefers
     * hardware.
     */
    private fun preferSoftwareCodec(mimeType: String) =
        mimeType.startsWith("audio/") && Build.HARDWARE == "mt5891"
}
