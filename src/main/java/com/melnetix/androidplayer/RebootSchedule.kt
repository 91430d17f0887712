package com.melnetix.androidplayer

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

/**
 * Sealed, so a when over schedules must cover the daily and day-of-week-in-month cases.
 */
sealed class RebootSchedule

/**
 * The first reboot time strictly after [time]; a reboot at exactly [time] is the one that just
 * happened, so the following one is returned.
 */
fun nextRebootAfter(schedule: RebootSchedule, time: LocalDateTime): LocalDateTime =
    when (schedule) {
        is RebootScheduleDaily -> {
            val today = time.toLocalDate().atTime(schedule.time)
            if (today > time) today else today.plusDays(1)
        }
        is RebootScheduleDayOfWeekInMonth -> {
            val month = YearMonth.from(time)
            val thisMonth = rebootIn(month, schedule)
            if (thisMonth > time) thisMonth else rebootIn(month.plusMonths(1), schedule)
        }
    }

/**
 * LAST is the last such weekday of the month, which may be the fourth or the fifth.
 */
private fun rebootIn(month: YearMonth, schedule: RebootScheduleDayOfWeekInMonth): LocalDateTime {
    val adjuster = when (schedule.dayOfWeekOrdinal) {
        DayOfWeekOrdinal.FIRST -> TemporalAdjusters.dayOfWeekInMonth(1, schedule.dayOfWeek)
        DayOfWeekOrdinal.SECOND -> TemporalAdjusters.dayOfWeekInMonth(2, schedule.dayOfWeek)
        DayOfWeekOrdinal.THIRD -> TemporalAdjusters.dayOfWeekInMonth(3, schedule.dayOfWeek)
        DayOfWeekOrdinal.FOURTH -> TemporalAdjusters.dayOfWeekInMonth(4, schedule.dayOfWeek)
        DayOfWeekOrdinal.LAST -> TemporalAdjusters.lastInMonth(schedule.dayOfWeek)
    }
    return month.atDay(1).with(adjuster).atTime(schedule.time)
}
