/*
 * Tests the player's scheduling: the Alarm wrapper, screen and reboot schedules acting on a
 * running player, scheduled priority items, and the date arithmetic of reboot, screen and media
 * schedules. Tests that need a running player go through startWith. It first starts on a plain
 * serial 1 sequence and only then writes serial 2, whose times come from inSeconds, so the seconds
 * spent starting up do not eat into windows a few seconds long. The arithmetic tests use fixed
 * dates so that weekdays, month ends and the new year are known.
 */
package com.melnetix.androidplayer

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture

    @Before
    fun setUp() {
        // A fresh Fixture on the rule's folder for each test; no test starts the player until it
        // calls startWith.
        fixture = Fixture(temporaryFolder.root)
    }

    @After
    fun tearDown() = fixture.close()

    /** The local time of day the given seconds from now, as a sequence writes it. */
    private fun inSeconds(seconds: Long) = LocalTime.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS)

    /**
     * Starts the player on a plain sequence, then has it load the one made now, so that times
     * counted from now are not overtaken by the start.
     */
    private fun startWith(extra: () -> String, items: () -> List<String> = { listOf("red.png") }) {
        val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
        fixture.sequence("7", 1, files, listOf("red.png"))
        fixture.start("7")
        // The first start can be slow, so the player gets up to 30 s to begin playing media.
        assertTrue(fixture.runUntil(30_000) { fixture.player.channelPlayer.playingMedia != null })
        // The same files and player id with serial 2 and the caller's extra markup and items. Both
        // lambdas run only now, so any inSeconds times inside them are counted from this moment.
        fixture.sequence("7", 2, files, items(), extra = extra())
        fixture.player.refreshSequence()
        // Waits until serial 2 is loaded, so each test starts with its schedule in force.
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 2 })
    }

    @Test
    fun alarmGoesOffAtItsTimeUnlessDisarmed() {
        // idleFor on this shadow moves the main looper's clock forward and runs whatever falls
        // due, so alarms fire without real waiting.
        val looper = shadowOf(Looper.getMainLooper())
        val fired = mutableListOf<Instant>()
        var clockChanges = 0
        // The first callback records each instant the alarm fires for; the second counts clock
        // change notices.
        val alarm = Alarm(fixture.app, { fired += it }, { clockChanges++ })

        val time = Instant.now().plusSeconds(60)
        alarm.set(time)
        // At 59 s the alarm is still armed and has not fired.
        looper.idleFor(Duration.ofSeconds(59))
        assertTrue(alarm.isActive && fired.isEmpty())
        looper.idleFor(Duration.ofSeconds(1))
        // One second later it fires once and passes back the exact instant it was set for.
        assertEquals(listOf(time), fired)
        assertFalse(alarm.isActive)

        alarm.set(Instant.now().plusSeconds(1))
        // set(null) disarms the alarm, and cancel below does too; after two more seconds the fired
        // count is still 1.
        alarm.set(null)
        alarm.set(Instant.now().plusSeconds(1))
        alarm.cancel()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, fired.size)

        // A time already past fires on the next idle, and the callback still receives that past
        // instant.
        alarm.set(time.minusSeconds(120))
        looper.idle()
        assertEquals(time.minusSeconds(120), fired.last())

        alarm.set(Instant.now().plusSeconds(60))
        // A clock change broadcast is reported once through the second callback, and the armed
        // alarm still fires after 61 s, making two firings in all.
        fixture.app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(1, clockChanges)
        assertEquals(2, fired.size)
    }

    @Test
    fun screenScheduleTurnsTheScreenOnAndOffThroughItsScreenControl() {
        startWith({
            // Every day of the week gets the same window, opening 3 s and closing 6 s from now, so
            // the test passes whatever today's weekday is.
            val (on, off) = inSeconds(3) to inSeconds(6)
            "<screenSchedule " + listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
                .joinToString(" ") { """${it}StartTime="$on" ${it}EndTime="$off"""" } + "/>"
        })
        val keyguard = fixture.app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        assertTrue(fixture.runUntil { ShadowPowerManager.getLatestWakeLock() != null })
        // The screen is turned on through a wake lock with this tag.
        assertEquals("androidplayer:screenon", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
        assertFalse(keyguard.isKeyguardLocked)
        // Screen off shows up as the keyguard locking, so it starts unlocked and must lock once
        // the window closes.
        assertTrue(fixture.runUntil { keyguard.isKeyguardLocked })
        assertTrue(fixture.logged("Turning screen on") && fixture.logged("Turning screen off"))
    }

    @Test
    fun rebootScheduleRebootsAndArmsTheNextReboot() {
        // A daily reboot 3 s from now; the log line shows the reboot path ran.
        startWith({ """<rebootSchedule type="daily" time="${inSeconds(3)}"/>""" })
        assertTrue(fixture.runUntil { fixture.logged("Rebooting device...") })

        // Armed again for tomorrow: setting the clock reaches the armed reboot alarm.
        fixture.app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // The 1 s limit means the message has to follow the broadcast itself, not a later schedule
        // tick.
        assertTrue(fixture.runUntil(1_000) { fixture.logged("Reboot schedule is too soon or in the past") })
    }

    @Test
    fun scheduledPriorityItemInterruptsAtItsTimeAndPlaysOnlyInsideItsSchedule() {
        startWith({ "" }, {
            // The date range runs far past any test date, so only the daily window from +3 s to +6
            // s decides when item 2 may play.
            val window = """startDate="2020-01-01T00:00" endDate="2100-01-01T00:00" startTime="${inSeconds(3)}" endTime="${inSeconds(6)}""""
            // Item 1 plays for 30 s, long enough still to be on screen when the 3 s window opens;
            // item 2 is the priority item.
            listOf(fixture.item(1, "red.png", 30_000), fixture.item(2, "blue.png", 1_000, """priority="true"""", schedule = window))
        })
        val playing = { fixture.player.channelPlayer.playingMedia?.id?.number }

        assertEquals(1, playing())
        // When the window opens, the priority item cuts off item 1 rather than waiting for it to
        // end.
        assertTrue(fixture.runUntil { playing() != 1 })
        assertEquals(2, playing())
        assertTrue(fixture.logged("Will Play Scheduled Priority Deployment, Cutting Off Media"))
        // After that, playback goes back to item 1.
        assertTrue(fixture.runUntil { playing() == 1 })
    }

    @Test
    fun nextRebootIsStrictlyAfterAcrossMidnightMonthEndsAndOrdinals() {
        fun next(schedule: RebootSchedule, time: String) = nextRebootAfter(schedule, LocalDateTime.parse(time)).toString()
        val daily = RebootScheduleDaily(LocalTime.of(3, 0))
        assertEquals("2024-12-31T03:00", next(daily, "2024-12-31T02:59"))
        // Strictly after: at 03:00 exactly, the next reboot moves to the next day, here across the
        // year end.
        assertEquals("2025-01-01T03:00", next(daily, "2024-12-31T03:00"))

        val lastFriday = RebootScheduleDayOfWeekInMonth(DayOfWeekOrdinal.LAST, DayOfWeek.FRIDAY, LocalTime.of(2, 0))
        assertEquals("2024-02-23T02:00", next(lastFriday, "2024-02-01T00:00"))
        // From exactly the last Friday of February 2024, the next one is 29 March.
        assertEquals("2024-03-29T02:00", next(lastFriday, "2024-02-23T02:00"))
        val fourthFriday = RebootScheduleDayOfWeekInMonth(DayOfWeekOrdinal.FOURTH, DayOfWeek.FRIDAY, LocalTime.of(2, 0))
        // February's fourth Friday is the 23rd, the start time itself, so it is skipped and
        // March's fourth Friday, the 22nd, is used.
        assertEquals("2024-03-22T02:00", next(fourthFriday, "2024-02-23T02:00"))
        val firstSunday = RebootScheduleDayOfWeekInMonth(DayOfWeekOrdinal.FIRST, DayOfWeek.SUNDAY, LocalTime.of(4, 0))
        // 1 December 2024 is a Sunday and 04:00 is not strictly after 04:00, so the next first
        // Sunday is 5 January 2025.
        assertEquals("2025-01-05T04:00", next(firstSunday, "2024-12-01T04:00"))
    }

    @Test
    fun screenWindowsRunPastMidnightAndSkipClosedDays() {
        val (h8, h18, h22, h2) = listOf(8, 18, 22, 2).map { LocalTime.of(it, 0) }
        // Weekdays 8-18, Saturday 22-2 into Sunday, Sunday closed.
        val schedule = ScreenSchedule(LocalTime.MIDNIGHT, LocalTime.MIDNIGHT, h8, h18, h8, h18, h8, h18, h8, h18, h8, h18, h22, h2)
        fun at(time: String) = LocalDateTime.parse(time)
        // 2024-03-01 is a Friday.
        assertFalse(at("2024-03-01T20:00") in schedule)
        // Friday 20:00 is after Friday's window, and the next start is Saturday 22:00.
        assertEquals(at("2024-03-02T22:00"), schedule.nextStartTimeAfter(at("2024-03-01T20:00")))
        assertTrue(at("2024-03-02T23:00") in schedule)
        assertEquals(at("2024-03-03T02:00"), schedule.nextEndTimeAfter(at("2024-03-02T23:00")))
        // Sunday 01:00 still lies in Saturday's window running past midnight, even though Sunday's
        // own window is closed.
        assertTrue(at("2024-03-03T01:00") in schedule)
        assertEquals(at("2024-03-03T02:00"), schedule.nextEndTimeAfter(at("2024-03-03T01:00")))
        // The end time is not included: at 02:00 the screen is outside the schedule.
        assertFalse(at("2024-03-03T02:00") in schedule)
        // Closed Sunday is skipped, so the next start is Monday 08:00.
        assertEquals(at("2024-03-04T08:00"), schedule.nextStartTimeAfter(at("2024-03-03T02:00")))
        assertEquals(at("2024-03-01T18:00"), schedule.nextEndTimeAfter(at("2024-03-01T08:00")))
        // An empty schedule has no next start and returns null.
        assertNull(ScreenSchedule.EMPTY.nextStartTimeAfter(at("2024-03-01T20:00")))
    }

    @Test
    fun mediaScheduleStartsOnlyBeforeItsEndAndOnItsFirstNight() {
        fun at(time: String) = LocalDateTime.parse(time)
        // 2024-03-01 is a Friday; the schedule ends before its only weekday, Monday, comes.
        val mondays = MediaSchedule(at("2024-03-01T00:00"), at("2024-03-04T00:00"), MediaSchedule.MONDAY,
            LocalTime.of(8, 0), LocalTime.of(18, 0))
        // The first Monday is 4 March, whose 08:00 start falls after the 00:00 end date, so there
        // is no next start.
        assertNull(mondays.nextStartTimeAfter(at("2024-03-01T09:00")))
        // Nights from 22 to 6, from 23 on the first day: that night it is already running at 23.
        val nights = MediaSchedule(at("2024-03-01T23:00"), at("2024-04-01T00:00"), startTime = LocalTime.of(22, 0),
            endTime = LocalTime.of(6, 0))
        // On the first night the start is the start date's 23:00, not 22:00.
        assertEquals(at("2024-03-01T23:00"), nights.nextStartTimeAfter(at("2024-03-01T12:00")))
    }
}
