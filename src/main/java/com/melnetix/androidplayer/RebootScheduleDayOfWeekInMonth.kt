/*
 * Monthly schedule such as LAST FRIDAY at 03:00, which nextRebootAfter resolves per month.
 */
package com.melnetix.androidplayer

import java.time.DayOfWeek
import java.time.LocalTime

data class RebootScheduleDayOfWeekInMonth(
    val dayOfWeekOrdinal: DayOfWeekOrdinal,
    val dayOfWeek: DayOfWeek,
    val time: LocalTime
) : RebootSchedule()
