/*
 * Daily schedule: nextRebootAfter picks today at time if still ahead, otherwise tomorrow.
 */
package com.melnetix.androidplayer

import java.time.LocalTime

data class RebootScheduleDaily(
    val time: LocalTime
) : RebootSchedule()
