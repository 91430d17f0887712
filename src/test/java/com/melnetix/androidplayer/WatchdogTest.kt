package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val watchdog = ComponentName(app, WatchdogService::class.java)

    /**
     * Runs the main looper for the given time on its own clock, in steps so that timers set on the
     * way fire too; nothing here reads the monotonic clock.
     */
    private fun runFor(millis: Long) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The activities the watchdog started since the last call, as the player it relaunches.
     */
    private fun relaunches() = generateSequence { shadowOf(app).nextStartedActivity }
        .map { app.packageManager.resolveActivity(it, 0)!!.activityInfo.name }.toList()

    @Test
    fun autoRestartRunsTheWatchdogWhichThePlayersHeartbeatsKeepQuiet() {
        Preferences.getInstance(app).isAutoRestartEnabled = true
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // With auto restart on, the activity's setup starts the watchdog service.
        val start = shadowOf(app).nextStartedService
        assertEquals(watchdog, start.component)
        assertEquals(true, isComponentEnabled(app, WatchdogReceiver::class.java))
        // The system starts the service in its own process.
        val service = Robolectric.buildService(WatchdogService::class.java, start).create()

        runFor(15_000)
        // This count pins the heartbeat interval; changing the interval changes the number.
        assertEquals(7, shadowOf(app).broadcastIntents.count { it.action == "com.melnetix.androidplayer.actions.HEARTBEAT" })
        assertEquals(emptyList<String>(), relaunches())
        // After a reboot the receiver starts the watchdog again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runFor(100)
        assertEquals(watchdog, shadowOf(app).nextStartedService.component)

        Player.getInstance(app).setAutoRestartEnabled(false)
        // Turning auto restart off stops the service and disables the boot receiver.
        assertEquals(watchdog, shadowOf(app).nextStoppedService.component)
        assertEquals(false, isComponentEnabled(app, WatchdogReceiver::class.java))
        service.destroy()
        controller.pause().stop().destroy()
    }

    @Test
    fun withoutAHeartbeatForTheTimeoutTheWatchdogClosesDialogsAndRelaunchesThePlayer() {
        val service = Robolectric.buildService(WatchdogService::class.java).create()
        // Just under the timeout. The heartbeat then starts the wait over.
        runFor(9_900)
        sendHeartbeat(app)
        runFor(9_900)
        assertEquals(emptyList<String>(), relaunches())
        // 10_100 ms after the heartbeat, which is past the timeout.
        runFor(200)
        assertEquals(listOf(PlayerActivity::class.java.name), relaunches())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS })

        // The relaunched player has three timeouts to start its heartbeats.
        runFor(29_800)
        assertEquals(emptyList<String>(), relaunches())
        runFor(200)
        assertEquals(listOf(PlayerActivity::class.java.name), relaunches())
        service.destroy()
    }
}
