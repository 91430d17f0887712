/*
 * Enumerates five ordinals for a day of the week: FIRST through FOURTH, then LAST.
 */
package com.melnetix.androidplayer

enum class DayOfWeekOrdinal { FIRST, SECOND, THIRD, FOURTH, LAST }
