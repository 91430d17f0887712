/*
 * Describes, as a ReportEvent data class, a browser session start by session id and timestamp.
 */
package com.melnetix.androidplayer

import java.util.Date

data class
ReportEventBrowserSessionStart(
    val timestamp: Date,
    val sessionId: Int,
): ReportEvent()
