/*
 * Pairs a ReportPlayerState snapshot with a timestamp so it can travel as a ReportEvent.
 */
package com.melnetix.androidplayer

import java.util.Date

data class
ReportEventPlayerState(
    val timestamp: Date,
    val playerState: ReportPlayerState,
): ReportEvent()
