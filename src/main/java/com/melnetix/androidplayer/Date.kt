package com.melnetix.androidplayer

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * ISO 8601 date and time with the device's UTC offset, for example
 * "2024-05-01T13:45:30.250+02:00".
 */
fun Date.isoFormat(): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(toInstant().atZone(ZoneId.systemDefault()))

/**
 * The local date and time taken in the device's time zone.
 */
fun LocalDateTime.toDate(): Date = Date.from(atZone(ZoneId.systemDefault()).toInstant())
