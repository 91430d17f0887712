/*
 * Reports, as a ReportEvent, a SequenceMedia item's playback completion with its timestamp.
 */
package com.melnetix.androidplayer

import java.util.Date

data class
ReportEventMediaPlaybackCompleted(
    val timestamp: Date,
    val media: SequenceMedia,
): ReportEvent()
