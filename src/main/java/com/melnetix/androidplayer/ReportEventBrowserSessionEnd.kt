package com.melnetix.androidplayer

import java.util.Date

/**
 * Browser session end event; serialized as a browser_session_end element keyed by sessionId.
 */
data class
/**
 * A data class, so two events with the same timestamp and sessionId are equal.
 */
ReportEventBrowserSessionEnd(
    val timestamp: Date,
    val sessionId: Int,
): ReportEvent()
