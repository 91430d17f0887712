/*
 * Checks the screen controls the player drives through getScreenControl: controls declared in a
 * sequence, the ColorLightClient HTTP client, the ANDROID protocol picking its power control from
 * the device build, LgScreen retries and reply parsing, and NovaStar failures. Devices are
 * simulated in-process: LgScreen plugged in through HostUsbDeviceConnection, and
 * ColorLightController and PhilipsDisplayService opened with use so they close after each block.
 * Outcomes are read from the device objects, from status calls run on the main looper through
 * call, and from AppLog lines counted by logged.
 */
package com.melnetix.androidplayer

import android.content.pm.PackageInfo
import colorlight.ColorLightController
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import philips.PhilipsDisplayService
import serialdevice.LgScreen

@RunWith(RobolectricTestRunner::class)
class ScreenControlTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the host looper 20 ms at a time until the condition holds or the time is up, and
     * returns the condition checked one last time, so a timeout gives false. The default 10_000 ms
     * is 10^10 ns.
     */
    private fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (!condition() && System.nanoTime() < end) HostApplication.runFor(20)
        return condition()
    }

    /**
     * Runs the call on the main thread, as the telnet console does, while the main looper runs.
     */
    private fun <T> call(block: suspend () -> T): T {
        // MainScope dispatches to the main thread, so the block only makes progress while runUntil
        // drives the main looper.
        val result = MainScope().async { block() }
        runUntil(30_000) { result.isCompleted }
        // The result has completed by now, so await returns at once with its value, or rethrows
        // its exception. If the 30 s run timed out, await blocks instead.
        return runBlocking { result.await() }
    }

    /**
     * Counts the AppLog lines that contain the text, not the total number of matches.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("AppLog").count { text in it.msg }

    /**
     * Each call builds a new control with a new power control, so no state is shared between
     * controls in a test.
     */
    private fun control(protocol: ScreenProtocol, params: String, brightness: Int = 100) =
        getScreenControl(app, protocol, params, brightness, getPowerControl(app))

    @Test
    fun sequenceScreenControlsDriveTheirDevices() {
        val lg = LgScreen()
        ColorLightController("127.0.0.1").use { colorLight ->
            Fixture(temporaryFolder.root).use { fixture ->
                HostUsbDeviceConnection.plugIn(lg)
                fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"), extra = """
                    <screenControls>
                        <screenControl protocol="LG" params="COM1" brightness="100"/>
                        <screenControl protocol="COLORLIGHT" params="127.0.0.1" brightness="40"/>
                        <screenControl protocol="NOVASTAR" params="127.0.0.1" brightness="60"/>
                    </screenControls>""")
                fixture.start("7")
                assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 1 })

                // One screenOff has to reach every declared control, which the device-side checks
                // below confirm for the LG and ColorLight ones.
                fixture.player.screenOff()
                assertTrue(runUntil { !lg.power && !colorLight.poweredOn })
                // Statuses come back in declaration order, each carrying the brightness from its
                // sequence entry.
                assertEquals(listOf(
                    ScreenStatus(ScreenProtocol.LG, "COM1", ScreenPower.OFF),
                    ScreenStatus(ScreenProtocol.COLORLIGHT, "127.0.0.1", ScreenPower.OFF, brightness = 40),
                    ScreenStatus(ScreenProtocol.NOVASTAR, "127.0.0.1", ScreenPower.OFF, brightness = 60),
                ), call { fixture.player.screenStatuses() })
                // The exact command text LgScreen received during the run.
                assertEquals("ka 01 00\rka 01 ff\r", lg.received)
                assertEquals(102, colorLight.brightness)
            }
        }
    }

    @Test
    fun colorLightCallsShareOneConnectionAsEachReplyIsClosed() {
        ColorLightController("127.0.0.1").use { colorLight ->
            val client = ColorLightClient(OkHttpClient(), "127.0.0.1")
            runBlocking {
                client.turnOnOffScreen(false)
                client.setBrightness(50)
                client.turnOnOffScreen(true)
            }
            assertTrue(colorLight.poweredOn)
            // After three calls the pool holds a single connection, which was reused from one call
            // to the next.
            assertEquals(1, client.client.connectionPool.connectionCount())
        }
    }

    @Test
    fun androidProtocolUsesThePowerControlTheDeviceCalls() {
        // With these build values the ANDROID protocol powers the screen through
        // PhilipsDisplayService.
        ShadowBuild.setManufacturer("TPV")
        ShadowBuild.setBrand("Philips")
        ShadowBuild.setProduct("dl_philips")
        PhilipsDisplayService().use { display ->
            val philips = control(ScreenProtocol.ANDROID, "")
            philips.powerOff()
            assertTrue(runUntil { !display.backlightOn })
            assertEquals(ScreenPower.OFF, call { philips.status() }.power)
        }

        ShadowBuild.setManufacturer("Sony")
        // With the manufacturer changed and this package installed, powering on sends a broadcast,
        // checked through its action.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sony.dtv.b2b.hotelmode" })
        control(ScreenProtocol.ANDROID, "").powerOn()
        assertEquals("com.sony.dtv.b2b.intent.action.POWER_ON", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun lgRetriesUntilItsScreenAnswersAndParsesItsReplies() {
        // The screen has set ID 10, starts powered off, and leaves its first two commands
        // unanswered.
        val lg = LgScreen(setId = 10).apply { power = false; unanswered = 2 }
        HostUsbDeviceConnection.plugIn(lg)
        val control = control(ScreenProtocol.LG, "COM1:10")

        control.powerOn()
        assertTrue(runUntil { logged("Power on command sent") == 1 })
        // Two unanswered tries and one answered one give three copies of the command; set ID 10
        // appears in it as hex 0a.
        assertEquals("ka 0a 01\r".repeat(3), lg.received)
        // The status also reports the input and aspect parsed from the screen's replies.
        assertEquals(ScreenStatus(ScreenProtocol.LG, "COM1:10", ScreenPower.ON, input = 0x90, aspect = 2), call { control.status() })

        // A screen that is already off answers NG00, which is taken as done.
        lg.power = false
        control.powerOff()
        assertTrue(runUntil { logged("Power off command sent") == 1 })
        // Power off ends with these three commands after the NG00 reply is taken as done.
        assertTrue(lg.received.endsWith("xb 0a ff\rkc 0a ff\rka 0a 00\r"))

        // No screen has set ID 2, so nothing answers: the power query gives up after ten tries.
        val other = control(ScreenProtocol.LG, "COM1:2")
        assertEquals(ScreenStatus(ScreenProtocol.LG, "COM1:2", ScreenPower.UNKNOWN), call { other.status() })
        // Set ID 2 is written as 02, and the query is sent ten times before giving up.
        assertTrue(lg.received.endsWith("ka 02 ff\r".repeat(10)))
        // COM9 has no device attached, so power is UNKNOWN.
        assertEquals(ScreenPower.UNKNOWN, call { control(ScreenProtocol.LG, "COM9").status() }.power)
    }

    @Test
    fun novaStarLeavesTheScreenAloneWhenSearchOrLoginFails() {
        val good = control(ScreenProtocol.NOVASTAR, "127.0.0.1", 70)
        good.powerOn()
        val unknownIp = control(ScreenProtocol.NOVASTAR, "10.0.0.99", 20)
        val wrongPassword = control(ScreenProtocol.NOVASTAR, "127.0.0.1:654321", 30)
        unknownIp.powerOff()
        wrongPassword.powerOff()

        // The failed status reports brightness 100, not the 20 or 30 the controls were built with.
        val failed = ScreenStatus(ScreenProtocol.NOVASTAR, "10.0.0.99", ScreenPower.UNKNOWN, brightness = 100)
        assertEquals(failed, call { unknownIp.status() })
        assertEquals(failed.copy(params = "127.0.0.1:654321"), call { wrongPassword.status() })
        assertEquals(ScreenStatus(ScreenProtocol.NOVASTAR, "127.0.0.1", ScreenPower.ON, brightness = 70), call { good.status() })
        // Only the unknown address fails the device SN lookup, and only once.
        assertEquals(1, logged("Failed to obtain Novastar device SN"))
        // Login succeeds three times and power is opened once, by the good control; no power close
        // and no 20% or 30% brightness is ever sent.
        assertEquals(listOf(3, 1, 0, 0), listOf(logged("Login into NOVA00000001 Succeeded"), logged("power to OPEN"),
            logged("power to CLOSE"), logged("brightness to 20%") + logged("brightness to 30%")))
    }
}
