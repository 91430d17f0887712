/*
 * Robolectric test of the player's telnet console. The app is made device owner and allowed to
 * lock tasks, then a PlayerActivity is set up. A background thread sends a script of commands to
 * port 2323 on loopback and reads the reply until the connection closes. Meanwhile the main thread
 * keeps the app running. The whole transcript is then compared, and the volume, keyguard and wake
 * lock effects are checked.
 */
package com.melnetix.androidplayer

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.media.AudioManager
import java.net.Socket
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TelnetTest {
    @Test
    fun consoleCommandsReachThePlayerAndAreAnswered() {
        val app = RuntimeEnvironment.getApplication()
        // The kiosk locks only for the device owner that may lock tasks.
        val admin = ComponentName(app, AdminReceiver::class.java)
        val policy = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(policy).setDeviceOwner(admin)
        // Listing the app's package lets the kiosk lock command take effect.
        policy.setLockTaskPackages(admin, arrayOf(app.packageName))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        try {
            val commands = listOf("volume 40", "screen off", "screen on", "screen status", "kiosk lock",
                "kiosk status", "kiosk unlock", "kiosk status", "volume", "screen", "bogus", "exit")
            val transcript = CompletableFuture<String>()
            // A separate thread because readBytes blocks until the console closes the connection
            // after exit; its text or failure completes the future.
            thread {
                runCatching {
                    Socket("127.0.0.1", 2323).use { socket ->
                        socket.soTimeout = 10_000
                        socket.getOutputStream().write(commands.joinToString("\n", postfix = "\n").toByteArray())
                        socket.getInputStream().readBytes().decodeToString()
                    }
                }.fold(transcript::complete, transcript::completeExceptionally)
            }
            // Keeps the app running in 20 ms steps while the thread waits for the reply.
            while (!transcript.isDone) HostApplication.runFor(20)

            // Every command is preceded by a prompt "> ". Commands that change state print
            // nothing, so their prompts run together. The bare volume and screen commands print
            // usage, and the last prompt follows exit.
            assertEquals("Acme Player App 1.19.4\n> > > > on\n> > locked\n> > unlocked\n> Usage: volume VALUE\n" +
                "> Usage: screen {on|off|status}\n> bogus: Unknown command\n> ", transcript.get())
            val audio = app.getSystemService(AudioManager::class.java)
            // volume 40 is a percent of the music stream's maximum, with integer division: a
            // maximum of 15 gives 600 / 100 = 6.
            assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            // After screen off and on, the device stays locked and the newest wake lock carries
            // the tag the screen commands use.
            assertTrue(app.getSystemService(KeyguardManager::class.java).isDeviceLocked)
            assertEquals("androidplayer:screenon", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
