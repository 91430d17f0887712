/*
 * Drives player 7 against a Fixture whose folder the server serves. Tests write sequence XML,
 * express-status action lists and queued WebSocket messages into that folder, then read the
 * player's uploads back from its received/ subfolder. A test typically calls sequence to write
 * content, start to launch and wait for playback, then send for each WebSocket message, and polls
 * outcomes with fixture.runUntil. Each test's app log lines are copied into log by an observer
 * attached in setUp and detached in tearDown, and logged counts them. Behaviour that depends on
 * timers is reached through advance, which moves the shadow system clock forward.
 */
package com.melnetix.androidplayer

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.util.Base64
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The server's commands, as the stand-in server sends them (express status reply, WebSocket), and
 * what the player uploads.
 */
@RunWith(RobolectricTestRunner::class)
class ServerCommandsTest {
    /**
     * Gives every test a fresh root folder for its Fixture.
     */
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture
    private val log = mutableListOf<String>()
    /**
     * Appended entries are the last count entries of the buffer, so the range size - count until
     * size copies exactly the new ones. Removals are ignored because log keeps its own copies.
     */
    private val logObserver = object : LogBufferObserver {
        override fun onLogEntriesRemoved(count: Int) {}
        override fun onLogEntriesAppended(count: Int) {
            (AppLog.logBuffer.size - count until AppLog.logBuffer.size).forEach { log += AppLog.logBuffer[it].message }
        }
    }
    /**
     * Raised by each send. acked compares against the latest id, so it confirms only the last
     * message.
     */
    private var messageId = 0
    /**
     * Lazy because fixture is only assigned in setUp.
     */
    private val admin by lazy { ComponentName(fixture.app, AdminReceiver::class.java) }

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
        AppLog.logBuffer.addObserver(logObserver)
    }

    @After
    fun tearDown() {
        fixture.close()
        AppLog.logBuffer.removeObserver(logObserver)
    }

    /** How many lines of this test's app log hold the text. */
    private fun logged(text: String) = log.count { text in it }

    /** Has the server send player 7 a WebSocket message with an action list, or of a type. */
    private fun send(actions: String? = null, type: String? = null) {
        // A message carries either an action list under "message" or a "type", plus a fresh id.
        val message = (if (actions != null) mapOf("message" to actions) else mapOf("type" to type)) + ("id" to "${++messageId}")
        val queued = File(fixture.folder, "websocket/7.json")
        // Written to a .tmp file and renamed, so the queue file appears whole. The wait below
        // treats its disappearance as the message having been taken for sending.
        File(fixture.folder, "websocket/7.tmp").apply { parentFile!!.mkdirs() }
            .apply { writeText(JsonArray(JsonObject(message)).toJsonString()) }.renameTo(queued)
        assertTrue(fixture.runUntil { !queued.exists() })
    }

    /** What player 7 sent over its WebSocket, a message a line. */
    private fun webSocketReceived() = File(fixture.folder, "received/websocket-7.txt").takeIf { it.exists() }?.readLines() ?: emptyList()

    private fun acked() = """{"type":"ack","id":"$messageId"}""" in webSocketReceived()

    /** Moves the looper's clock on a second at a time, running what falls due on the way. */
    private fun advance(millis: Long) {
        // Steps of at most a second: advance(2500) moves 1000, 1000 and then 500 ms. The app runs
        // 20 ms after each step, so timers falling due in between fire in order.
        for (step in 0 until millis step 1000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(1000, millis - step)))
            HostApplication.runFor(20)
        }
    }

    /** Writes player 7's sequence: red, blue, red, and any channel after the first. */
    private fun sequence(durationMs: Long = 60_000, extra: String = "", channel: String = "") {
        val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
        fixture.sequence("7", 1, files, listOf("red.png", "blue.png", "red.png"), durationMs, extra)
        // The extra channel is spliced in before the closing channels tag, so it always comes
        // after channel 1.
        File(fixture.folder, "sequences/7.xml").apply { writeText(readText().replace("</channel></channels>", "</channel>$channel</channels>")) }
    }

    /** Starts player 7 and waits until it plays; a given screen stands in for the activity's capture. */
    private fun start(screen: Bitmap? = null) {
        fixture.start("7")
        // Set after fixture.start, which creates the player this callback is installed on.
        if (screen != null) fixture.player.setTakeScreenshotCallback { screen }
        // Waiting for a WebSocket line as well means the socket is up before a test sends
        // anything.
        assertTrue(fixture.runUntil { playing() != null && webSocketReceived().isNotEmpty() })
    }

    private fun keyguardLocked() = fixture.app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked

    /**
     * Null when nothing plays, as after a stop.
     */
    private fun playing() = fixture.player.channelPlayer.playingMedia?.id?.number

    /** A screen of the colour, its left half blue unless solid. */
    private fun screen(color: Int, solid: Boolean) = Bitmap.createBitmap(80, 45, Bitmap.Config.ARGB_8888).apply {
        eraseColor(color)
        // With a stride of 40, the array fills the 40 × 45 block at the origin, which is the left
        // half of the 80 × 45 bitmap.
        if (!solid) setPixels(IntArray(40 * 45) { Fixture.BLUE }, 0, 40, 0, 0, 40, 45)
    }

    /** Stands in for the device policy service, which reboots the device for its owner app. */
    private fun rebootRequests(): List<ComponentName> {
        val requests = mutableListOf<ComponentName>()
        val devicePolicyManager = fixture.app.getSystemService(DevicePolicyManager::class.java)
        // The shadow must see the app as device owner before the proxy is installed.
        shadowOf(devicePolicyManager).setDeviceOwner(admin)
        val service = Class.forName("android.app.admin.IDevicePolicyManager")
        // Replaces the manager's private mService with a dynamic proxy of the hidden
        // IDevicePolicyManager interface. Every call returns null, and each reboot call records
        // its first argument under a lock on the list. The returned list fills up as requests
        // arrive.
        DevicePolicyManager::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(devicePolicyManager,
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                if (method.name == "reboot") synchronized(requests) { requests += args[0] as ComponentName }
                null
            })
        return requests
    }

    @Test
    fun expressStatusReplyRunsItsActionsButScreenOnOff() {
        // screenOff is in the list, yet the keyguard stays unlocked below: the express status
        // reply runs the other actions but not this one.
        File(fixture.folder, "actions/7.json").apply { parentFile!!.mkdirs() }.writeText("""
            [{"action": "screenOff"}, {"action": "setVolume", "volume": 40}, {"action": "sendLogs", "lines": 20}]""")
        sequence()
        start(screen(Fixture.RED, solid = false))
        assertTrue(fixture.runUntil { fixture.received("update-logs-7").isNotEmpty() })
        val audioManager = fixture.app.getSystemService(AudioManager::class.java)!!
        // Volume 40 is a percentage of the stream maximum with integer division; for a maximum of
        // 15 that gives 40 * 15 / 100 = 6.
        assertEquals(40 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(keyguardLocked())
        // The last lines of the app log, the express status among them.
        val lines = fixture.received("update-logs-7").single().readLines()
        // "lines": 20 caps the upload at 20 lines.
        assertTrue(lines.size in 1..20 && lines.any { "Sending express status" in it })
    }

    @Test
    fun webSocketRunsActionsAcksAndReconnects() {
        // The screen control entry is part of the sequence under which screenOff locks the
        // keyguard here.
        sequence(extra = """<screenControls><screenControl protocol="ANDROID" params="" brightness="100"/></screenControls>""")
        start()
        send("""[{"action": "screenOff"}]""")
        assertTrue(fixture.runUntil { acked() && keyguardLocked() })

        // The server goes away: the player tries again after 15 s.
        fixture.server.closeSockets()
        assertTrue(fixture.runUntil { logged("WebSocket connection closed by server") == 1 })
        // Lets the close be handled before the clock moves, so the 15 s wait counts from this
        // point.
        HostApplication.runFor(300)
        // At 14 s no retry has been logged; the extra 1.1 s crosses 15 s, and the second
        // "established" line shows the reconnect.
        advance(14_000)
        assertEquals(0, logged("Retrying to establish WebSocket connection"))
        advance(1_100)
        assertTrue(fixture.runUntil { logged("WebSocket connection established") == 2 })
        send("""[{"action": "screenOn"}]""")
        assertTrue(fixture.runUntil { acked() })
        assertEquals("androidplayer:screenon", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)

        // Another player id connects as that player.
        fixture.player.setup("8")
        assertTrue(fixture.runUntil { File(fixture.folder, "received/websocket-8.txt").exists() })
    }

    @Test
    fun remoteControlGetsPlayingStatusFor60s() {
        sequence()
        start()
        fun updates() = webSocketReceived().filter { it.startsWith("""{"type":"update"""") }
        send("""[{"action": "pause"}]""")
        // Without remote control, pausing posts no update.
        assertTrue(fixture.runUntil { acked() } && updates().isEmpty())
        send(type = "remote_control_start")
        assertTrue(fixture.runUntil { updates().isNotEmpty() })
        // Media 1 was playing when paused.
        assertTrue(""""playingMediaId":1,"isPaused":true""" in updates().single())
        send("""[{"action": "resume"}]""")
        assertTrue(fixture.runUntil { """"isPaused":false""" in updates().last() })

        // Once 60 s pass, remote control has expired; the pause below must add no update, and the
        // 200 ms run gives any late one time to appear.
        advance(60_000)
        val expired = updates().size
        send("""[{"action": "pause"}]""")
        assertTrue(fixture.runUntil { fixture.player.channelPlayer.isPaused && acked() })
        HostApplication.runFor(200)
        assertEquals(expired, updates().size)
        // A keepalive gives another 60 s.
        send(type = "remote_control_keepalive")
        send("""[{"action": "resume"}]""")
        assertTrue(fixture.runUntil { updates().size > expired })
    }

    @Test
    fun playbackActionsSteerThePlayer() {
        // Channel 2 holds a single item, number 9, showing blue.png.
        sequence(channel = """<channel id="2" label="Second"><frames><frame label="Full"><rect left="0" top="0" right="1920" bottom="1080"/>
            <playlist><groups><group><items><item durationMs="60000"><id type="image" number="9"/><source type="file" filename="blue.png"/>
            <schedule startDate="2020-01-01T00:00" endDate="2100-01-01T00:00"/></item></items></group></groups></playlist></frame></frames></channel>""")
        start()
        // Channel 1 plays items 1, 2 and 3. From 1, next gives 2, previous gives 1 and jump gives
        // 3. Switching to channel 2 gives 9, stop leaves nothing playing, and resume brings back
        // 9.
        for ((actions, expected) in listOf("""{"action": "next"}""" to 2, """{"action": "previous"}""" to 1,
                """{"action": "jump", "mediaId": {"number": 3}}""" to 3, """{"action": "switchChannel", "channelId": 2}""" to 9,
                """{"action": "stop"}""" to null, """{"action": "resume"}""" to 9)) {
            send("[$actions]")
            assertTrue(actions, fixture.runUntil { playing() == expected })
        }
    }

    @Test
    fun maintenanceActions() {
        // 300 ms items change quickly, so proof of play fills the report before clearReport.
        sequence(durationMs = 300)
        start()
        val report = Report.getInstance(fixture.app)
        assertTrue(fixture.runUntil { runBlocking { report.size() } > 0 })
        send("""[{"action": "clearReport"}, {"action": "restartPlayer"}, {"action": "updateApp"},
            {"action": "forwardAdb", "host": "adb.example", "port": 5555, "token": "secret"}, {"action": "allowAdbKey", "fingerprint": "ab:cd"}]""")
        // "Ready" twice: once at start and once after restartPlayer.
        assertTrue(fixture.runUntil { logged("Report data cleared") == 1 && logged("Ready") == 2 })
        assertEquals(1, logged("App update option not available"))
        // Logged twice, once each for forwardAdb and allowAdbKey.
        assertEquals(2, logged("Remote access option not available"))
        // The token must not reach the log.
        assertEquals(0, logged("secret"))

        // Bumping the serial lets the test see that refreshSequence loaded the new file.
        File(fixture.folder, "sequences/7.xml").apply { writeText(readText().replace("""serial="1"""", """serial="2"""")) }
        send("""[{"action": "refreshSequence"}]""")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 2 })
        // Installed before the reboot action, so the request is caught.
        val rebootRequests = rebootRequests()
        send("""[{"action": "reboot"}]""")
        assertTrue(fixture.runUntil { rebootRequests == listOf(admin) })
    }

    @Test
    fun screenshotsArePostedAndASolidGreenScreenIsReportedAndRebooted() {
        sequence()
        start()
        // At start the express status posts the activity's capture (a black screen: the host draws
        // no content) on first seeing the screen solid, after three captures 3 s apart.
        assertTrue(fixture.runUntil(20_000) { fixture.received("update-actions-7").isNotEmpty() })
        // Posted at half the window's size in each dimension.
        val capture = ImageIO.read(fixture.received("update-screenshot-7").single())
        val window = fixture.activity!!.get().window.decorView
        assertEquals(window.width / 2 to window.height / 2, capture.width to capture.height)

        val rebootRequests = rebootRequests()
        // A solid green screen is what triggers the error report and the reboot.
        val green = screen(Color.rgb(20, 200, 30), solid = true)
        fixture.player.setTakeScreenshotCallback { green }
        send("""[{"action": "sendScreenshot"}]""")
        assertTrue(fixture.runUntil(15_000) { fixture.received("update-errors-7").isNotEmpty() && rebootRequests == listOf(admin) })
        // Pixel (10, 10) of the last posted screenshot shows the green capture: green above 150,
        // red below 80.
        val posted = ImageIO.read(fixture.received("update-screenshot-7").last()).getRGB(10, 10)
        assertTrue(Color.green(posted) > 150 && Color.red(posted) < 80)
        assertTrue("Device Rebooted After Green Screen Detection!" in fixture.received("update-errors-7").single().readText())
    }

    @Test
    fun liveStreamSendsJpegFramesUntilStoppedOrTimedOut() {
        sequence()
        start()
        fun frames() = webSocketReceived().filter { """"action":"live-screenshot"""" in it }
        fun stops() = webSocketReceived().count { it == """{"action":"stop-live-stream"}""" }
        send("""[{"action": "startLiveStream"}]""")
        assertTrue(fixture.runUntil { frames().size >= 3 })
        // Each frame carries its JPEG as base64 text after "base64," up to the closing quote.
        val jpeg = Base64.decode(Regex("base64,([^\"]+)").find(frames().first())!!.groupValues[1], Base64.DEFAULT)
        assertTrue(ImageIO.read(jpeg.inputStream()).width > 0)

        send("""[{"action": "stopLiveStream"}]""")
        assertTrue(fixture.runUntil { stops() == 1 })
        val stoppedAt = frames().size
        HostApplication.runFor(1000)
        // At most one frame already under way may still arrive after the stop.
        assertTrue(frames().size <= stoppedAt + 1)

        // Not stopped, the stream ends after 60 s.
        send("""[{"action": "startLiveStream"}]""")
        assertTrue(fixture.runUntil { frames().size > stoppedAt + 1 })
        // 58 s after the restart there has been no second stop; 3 s more crosses the 60 s limit.
        advance(58_000)
        assertEquals(1, stops())
        advance(3_000)
        assertTrue(fixture.runUntil { stops() == 2 && logged("Live stream timed out") == 1 })
    }

    @Test
    fun sequenceTimersRepeatTheJobs() {
        // Periods apart from each other and from the defaults (60 s, 60 s, 15 min, 1 h).
        sequence(extra = """<timers sequenceRefreshPeriod="20000" reportPeriod="30000" expressStatusPeriod="45000" screenshotPeriod="70000"/>""")
        start(screen(Fixture.RED, solid = false))
        assertTrue(fixture.runUntil { fixture.received("update-actions-7").size == 1 })
        // Over 100 s: a 20 s refresh runs 5 times, a 30 s report 3 times (30, 60 and 90 s), a 45 s
        // express status 2 times and a 70 s screenshot once. The start adds one express status and
        // one screenshot to these.
        advance(100_000)
        HostApplication.runFor(1000)
        assertEquals(5, logged("Content is up to date"))
        assertEquals(3, fixture.received("update-reporting-7").size)
        assertEquals(1 + 2, fixture.received("update-actions-7").size)
        // The express status at start posted one on first seeing the screen.
        assertEquals(1 + 1, fixture.received("update-screenshot-7").size)
    }

    @Test
    fun reportsArePostedInChunksAndPopped() {
        // A 5 s report period lets chunks post soon after the clock moves.
        sequence(durationMs = 300, extra = """<timers reportPeriod="5000"/>""")
        start()
        // Proof of play of some images, then more than one request can carry.
        HostApplication.runFor(1500)
        // Paused so the number of display entries stops growing before the large entries are
        // added.
        fixture.player.pause()
        val report = Report.getInstance(fixture.app)
        // Three visits with 60,000-character URLs make about 180,000 characters, more than one 128
        // KiB post can hold.
        repeat(3) { report.logBrowserSessionVisit(1, "https://example.com/" + "x".repeat(60_000)) }
        // The status reporter adds the player's state every 60 s.
        advance(66_000)
        // A report size of zero means every chunk was removed after being posted.
        assertTrue(fixture.runUntil { runBlocking { report.size() } == 0L })
        val posts = fixture.received("update-reporting-7").map { it.readText() }
        // Each post stays within 128 KiB, allowing 100 characters of slack.
        assertTrue(posts.all { it.length <= 128 * 1024 + 100 })
        val entries = posts.joinToString("")
        assertEquals(3, Regex("<browser_session_visit ").findAll(entries).count())
        assertEquals(2, Regex("<player_state ").findAll(entries).count())
        assertTrue("<ad_display " in entries)
    }
}
