package com.melnetix.androidplayer

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class MediaSchedule(
    val startDate: LocalDateTime,
    val endDate: LocalDateTime,
    val dayOfWeekMask: Int = EVERYDAY,
    val startTime: LocalTime = LocalTime.MIN,
    val endTime: LocalTime? = null
) {
    companion object {
        const val EVERYDAY = 127
        const val SUNDAY = 1
        const val MONDAY = 2
        const val TUESDAY = 4
        const val WEDNESDAY = 8
        const val THURSDAY = 16
        const val FRIDAY = 32
        const val SATURDAY = 64
    }
}

/**
 * dayOfWeek uses ISO values 1..7 (Monday..Sunday); mod 7 maps Sunday to bit 0, matching SUNDAY =
 * 1. Passing day - 1 for Monday gives 0, which is Sunday.
 */
private fun MediaSchedule.containsDayOfWeek(dayOfWeek: Int) =
    dayOfWeekMask and (1 shl dayOfWeek.mod(7)) != 0

fun MediaSchedule.contains(dateTime: LocalDateTime): Boolean {
    // startDate is inclusive and endDate exclusive.
    if (dateTime < startDate || dateTime >= endDate)
        return false

    val time = dateTime.toLocalTime()
    val day = dateTime.dayOfWeek.value

    // To represent a period that crosses midnight
    // an end time smaller than the start time is interpreted as the period ends the next day.

    if (endTime != null && endTime < startTime) {
        // A time before endTime belongs to the window that began the previous day, so the mask is
        // checked for yesterday.
        return when {
            // before the end time --> the day of the start time
            time < endTime -> containsDayOfWeek(day - 1)
            // after the start time --> this day
            time >= startTime -> containsDayOfWeek(day)
            // between the end time and the start time
            else -> false
        }
    }

    // With no endTime the window runs from startTime to midnight.
    return when {
        time < startTime -> false
        endTime != null && time >= endTime -> false
        else -> containsDayOfWeek(day)
    }
}

/**
 * Calculates the next time the consecutive schedule starts on or after the [dateTime].
 * If the schedule is in the future the first start on or after [startDate] is returned.
 * If the schedule is in the past including the [dateTime] `null` is returned.
 */
fun MediaSchedule.nextStartTimeAfter(dateTime: LocalDateTime): LocalDateTime? {
    // Invalid schedule
    if (
        startDate >= endDate ||
        startTime == endTime ||
        dayOfWeekMask == 0
    )
        // Equal start and end times or an empty mask can never match, so no start exists.
        return null

    // To represent a period that crosses midnight
    // an end time smaller than the start time is interpreted as the period ends the next day.

    // The schedule is over at the dateTime
    if (dateTime >= endDate)
        return null

    // Calculate the first candidate start time
    var result = when {
        // Before the schedule begins, the search starts from the first day's start time, or the
        // next day if startDate falls after that day's window has ended.
        dateTime < startDate ->
            when {
                // The first day is belongs the first schedule item --> start calculation the first day
                startDate.toLocalTime() <= startTime -> startDate.with(startTime)
                // The first day is belongs the second schedule item --> start calculation the day after the first day
                endTime != null && endTime > startTime && startDate.toLocalTime() > endTime -> startDate.with(startTime).plusDays(1)
                // The first day does neither belong to the one nor to the other item.
                else -> startDate
        }

        // If the start time on the day of the dateTime is before the dateTime
        // start calculation from the next day.
        dateTime.toLocalTime() <= startTime -> dateTime.with(startTime)
        else -> dateTime.with(startTime).plusDays(1)
    }

    // Return the first start time on a scheduled day
    while (!containsDayOfWeek(result.dayOfWeek.value)) {
        // Walks forward one day at a time; at most seven steps since the mask is non-zero.
        result = result
            .plusDays(1)
            .with(startTime)
    }
    // A start on or after endDate is outside the schedule.
    return result.takeIf { it < endDate }
}

/**
 * Intersection between this media schedule and the provided date range.
 *
 * @param rangeStart First day to be included or unrestricted if `null`.
 * @param rangeEnd Last day to be included or unrestricted if `null`.
 * @return This `MediaSchedule` restricted to the date range.
 */
fun MediaSchedule.intersectWithRange(
    rangeStart: LocalDate?,
    rangeEnd: LocalDate?
): MediaSchedule {
    // rangeEnd is inclusive, so the end becomes the following midnight, or the next day's endTime
    // when the window crosses midnight so the last night is kept whole.
    val intersectedStartDate = rangeStart?.atStartOfDay()
    val intersectedEndDate = when {
        endTime != null && endTime < startTime -> rangeEnd?.plusDays(1)?.atTime(endTime)
        else -> rangeEnd?.plusDays(1)?.atStartOfDay()
    }

    // Only narrows the dates; a range wider than the schedule leaves it unchanged.
    return copy(
        startDate = when {
            intersectedStartDate == null || intersectedStartDate <= startDate -> startDate
            else -> intersectedStartDate
        },
        endDate = when {
            intersectedEndDate == null || intersectedEndDate >= endDate -> endDate
            else -> intersectedEndDate
        }
    )
}
