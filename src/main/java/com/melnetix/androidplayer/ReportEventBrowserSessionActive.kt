package com.melnetix.androidplayer

import java.util.Date

/**
 * Browser session active event; serialized as a browser_session_active element keyed by sessionId.
 */
data class
/**
 * A data class, so two events with the same timestamp and sessionId are equal.
 */
ReportEventBrowserSessionActive(
    val timestamp: Date,
    val sessionId: Int,
): ReportEvent()
