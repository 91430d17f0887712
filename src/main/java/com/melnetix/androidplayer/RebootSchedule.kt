package com.melnetix.androidplayer

/**
 * Sealed, so a when over schedules must cover the daily and day-of-week-in-month cases.
 */
sealed class RebootSchedule
