/*
 * Holds one snapshot of the player's state: startup time, current sequence and media, per-screen
 * statuses, report size and screenshot flags.
 */
package com.melnetix.androidplayer

import java.util.Date

data class PlayerStatus(
	var startupTime: Date,
	var sequenceSerial: Int?,
	var sequenceRefreshTime: Date?,
	var playingMediaId: SequenceMediaId?,
	var playingStartTime: Date?,
	var screenStatuses: List<ScreenStatus>,
	var reportSize: Long,
	var isSolidScreenshot: Boolean,
	var isSolidScreenshotGreen: Boolean
)
