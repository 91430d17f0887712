/*
 * A timestamped log line whose priority uses android.util.Log levels.
 */
package com.melnetix.androidplayer

import java.util.Date

data class LogEntry(val date: Date, val priority: Int, val message: String)
