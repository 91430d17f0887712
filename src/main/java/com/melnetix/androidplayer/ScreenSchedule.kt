package com.melnetix.androidplayer

import java.time.LocalTime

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
         * Every day starts and ends at midnight, so no day has a window and
         * daysUntilNextBusinessDay returns null.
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
        // Negative indices also wrap, so -1 (the day before Sunday) means Saturday.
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

    /**
     * Same day mapping as startTime; a day whose end precedes its start runs past midnight.
     */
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
