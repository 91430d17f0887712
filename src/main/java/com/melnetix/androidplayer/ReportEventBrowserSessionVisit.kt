/*
 * Records one URL visit as a ReportEvent, tagged with a sessionId field like the session-start
 * event's.
 */
package com.melnetix.androidplayer

import java.util.Date

data class
ReportEventBrowserSessionVisit(
    val timestamp: Date,
    val sessionId: Int,
    val url: String,
): ReportEvent()
