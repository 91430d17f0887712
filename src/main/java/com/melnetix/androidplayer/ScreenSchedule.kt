/*
 * Stores a weekly schedule as one start and one end time per day, and answers whether a moment
 * falls inside it and when the next start or end comes. A day whose start equals its end is
 * closed, and an end before its start means that day's window runs past midnight into the next
 * day. Every lookup goes through startTime and endTime, which wrap any day number by floor modulo
 * 7. That wrapping lets callers pass java.time's ISO value, or that value plus or minus an offset,
 * without range checks. Both next-time functions fall back on daysUntilNextBusinessDay and return
 * null when every day is closed.
 */
package com.melnetix.androidplayer

import java.time.LocalTime
import java.time.LocalDateTime

data class ScreenSchedule(
    val sunStartTime: LocalTime,
    val sunEndTime: LocalTime,
    val monStartTime: LocalTime,
    val monEndTime: LocalTime,
    val tueStartTime: LocalTime,
    val tueEndTime: LocalTime,
    val wedStartTime: LocalTime,
    val wedEndTime: LocalTime,
    val thuStartTime: LocalTime,
    val thuEndTime: LocalTime,
    val friStartTime: LocalTime,
    val friEndTime: LocalTime,
    val satStartTime: LocalTime,
    val satEndTime: LocalTime
) {
    companion object {
        /**
         * Every start equals its end here, so every day is closed: contains is always false and
         * both next-time functions return null.
         */
        val EMPTY = ScreenSchedule(
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT,
            LocalTime.MIDNIGHT
        )
    }

    // Day index wraps by floor modulo, so 0 and 7 (DayOfWeek.SUNDAY.value) both mean Sunday.
    fun startTime(dayOfWeek: Int): LocalTime {
        return when (dayOfWeek.mod(7)) {
            0 -> sunStartTime
            1 -> monStartTime
            2 -> tueStartTime
            3 -> wedStartTime
            4 -> thuStartTime
            5 -> friStartTime
            else -> satStartTime
        }
    }

    fun endTime(dayOfWeek: Int): LocalTime {
        return when (dayOfWeek.mod(7)) {
            0 -> sunEndTime
            1 -> monEndTime
            2 -> tueEndTime
            3 -> wedEndTime
            4 -> thuEndTime
            5 -> friEndTime
            else -> satEndTime
        }
    }
}

operator fun ScreenSchedule.contains(dateTime: LocalDateTime): Boolean {
    val dayOfWeek = dateTime.dayOfWeek.value
    val time = dateTime.toLocalTime()
    val startTime = startTime(dayOfWeek)
    val endTime = endTime(dayOfWeek)
    // A closed day (start equal to end) has no window of its own, only the previous day's.
    if (time >= startTime && startTime != endTime) {
        // Example: with a 22:00 to 02:00 window, 23:00 is inside because the end is before the
        // start; with 09:00 to 17:00, 18:00 is outside.
        return time < endTime || endTime < startTime
    }
    // Before today's start or on a closed day: only inside if the previous day's window runs past
    // midnight.
    val prevDay = dayOfWeek - 1
    val prevStart = startTime(prevDay)
    val prevEnd = endTime(prevDay)
    // Only an overnight previous window (end before start) spills into today, and only until its
    // end: with Friday 22:00 to 02:00, Saturday 01:00 is inside.
    if (prevEnd >= prevStart || time >= prevEnd) {
        return false
    }
    return true
}

fun ScreenSchedule.nextStartTimeAfter(dateTime: LocalDateTime): LocalDateTime? {
    val dayOfWeek = dateTime.dayOfWeek.value
    val date = dateTime.toLocalDate()
    val time = dateTime.toLocalTime()
    val starttime = startTime(dayOfWeek)
    val result: LocalDateTime
    // A start equal to the current time is not "after" it, so it moves to a later day, as does
    // the start of a closed day.
    if (starttime > time && starttime != endTime(dayOfWeek)) {
        result = LocalDateTime.of(date, starttime)
    } else {
        // The offset can be 7, meaning the same weekday next week when today is the only open day.
        val daysUntilNextBusinessDay = daysUntilNextBusinessDay(dayOfWeek) ?: return null
        // The sum may exceed 7; the accessors wrap it.
        val nextStartTime = startTime(dayOfWeek + daysUntilNextBusinessDay)
        result = LocalDateTime.of(date.plusDays(daysUntilNextBusinessDay.toLong()), nextStartTime)
    }
    return result
}

fun ScreenSchedule.nextEndTimeAfter(dateTime: LocalDateTime): LocalDateTime? {
    val dayOfWeek = dateTime.dayOfWeek.value
    val date = dateTime.toLocalDate()
    val time = dateTime.toLocalTime()
    val starttime = startTime(dayOfWeek)
    val endtime = endTime(dayOfWeek)
    val prevStart = startTime(dayOfWeek - 1)
    val prevEnd = endTime(dayOfWeek - 1)
    val result: LocalDateTime?
    if (prevEnd < prevStart && time < prevEnd) {
        result = LocalDateTime.of(date, prevEnd)
    } else if (starttime < endtime && time < endtime) {
        result = LocalDateTime.of(date, endtime)
    } else {
        if (endtime < starttime) {
            // Today's window runs overnight, so its end falls tomorrow: with 22:00 to 02:00 at
            // 10:00, the result is 02:00 tomorrow.
            result = LocalDateTime.of(date.plusDays(1), endtime)
        } else {
            val daysUntilNextBusinessDay = daysUntilNextBusinessDay(dayOfWeek) ?: return null
            // The end lands on the next open day, or a day later if that day runs overnight: an
            // open day two days ahead with 20:00 to 04:00 gives 04:00 three days ahead.
            result = LocalDateTime.of(
                date.plusDays((daysUntilNextBusinessDay + if (startTime(dayOfWeek + daysUntilNextBusinessDay) < endTime(dayOfWeek + daysUntilNextBusinessDay)) 0 else 1).toLong()),
                endTime(dayOfWeek + daysUntilNextBusinessDay)
            )
        }
    }
    return result
}

/**
 * Returns the smallest offset from 1 to 7 that reaches a day whose start differs from its end, or
 * null when all seven days are closed.
 */
private fun ScreenSchedule.daysUntilNextBusinessDay(dayOfWeek: Int): Int? {
    (1..7).forEach { i ->
        if (startTime(dayOfWeek + i) != endTime(dayOfWeek + i)) {
            return i
        }
    }
    return null
}
