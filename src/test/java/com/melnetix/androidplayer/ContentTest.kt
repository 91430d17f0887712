package com.melnetix.androidplayer

import android.widget.TextView
import java.io.File
import kotlin.random.Random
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

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture

    @Before
    fun setUp() {
        // Each test gets its own server and folder, so sequences written by one test never reach
        // another.
        fixture = Fixture(temporaryFolder.root)
    }

    @After
    fun tearDown() = fixture.close()

    /**
     * Downloads land under content/ in the external files directory, or in the internal files
     * directory when getExternalFilesDir gives null.
     */
    private fun contentFile(name: String) =
        File(fixture.app.getExternalFilesDir(null) ?: fixture.app.filesDir, "content/$name")

    private fun loadingError(activity: PlayerActivity) =
        activity.findViewById<TextView>(R.id.loading_error).text.toString()

    /**
     * Unlike Fixture.item, a video item carries no durationMs; extra attributes such as rotation
     * go into the item tag.
     */
    private fun videoItem(number: Int, name: String, attributes: String = "") = """<item $attributes><id type="video" number="$number"/>
        <source type="file" filename="$name"/><schedule startDate="2020-01-01T00:00" endDate="2100-01-01T00:00"/></item>"""

    /**
     * Runs the player until the items have started the given number of times, and gives each
     * item's number with the milliseconds it played for.
     */
    private fun playUntil(starts: Int): List<Pair<Int, Long>> {
        val started = mutableListOf<Pair<Int, Long>>()
        // Each poll records the playing item's number once, with the time it was first seen; a
        // repeat of the last number is skipped, so an item seen over many polls counts once.
        assertTrue(fixture.runUntil(30_000) {
            fixture.player.channelPlayer.playingMedia?.id?.number?.let {
                if (started.lastOrNull()?.first != it) started += it to System.nanoTime()
            }
            // Stops at starts + 1 records, because the last start only closes the time of the one
            // before: playUntil(4) records five starts, such as 1, 2, 1, 2, 1.
            started.size > starts
        })
        // Pairs each start with the next, so five starts give four entries, for example (1, 2010)
        // when item 2 was first seen 2010 ms after item 1; times are only as fine as the polling
        // step.
        return started.zipWithNext { (number, start), (_, end) -> number to (end - start) / 1_000_000 }
    }

    @Test
    fun fetchedSequenceIsDownloadedAndItsImagesPlayInTurn() {
        val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
        fixture.sequence("7", 1, files, listOf("red.png", "blue.png"))
        fixture.start("7")

        // Numbers follow list order in Fixture.sequence, so red is 1 and blue is 2, and the repeat
        // shows the playlist wraps around.
        assertEquals(listOf(1, 2, 1, 2), playUntil(4).map { it.first })
        assertTrue(contentFile("red.png").exists() && contentFile("blue.png").exists())
    }

    @Test
    fun unchangedSerialIsAnsweredUpToDate() {
        fixture.sequence("7", 3, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        // Waits for serial 3 to be loaded, so the refresh asks about a sequence the player already
        // has.
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 3 })

        fixture.player.refreshSequence()
        assertTrue(fixture.runUntil { fixture.logged("Content is up to date") })
        assertEquals(3, fixture.player.playerContent.sequence?.serial)
    }

    @Test
    fun unknownPlayerIdShowsInvalidPlayerId() {
        // No sequence is written for player id 7.
        val activity = fixture.start("7")
        val expected = activity.getString(R.string.loading_error_invalid_player_id)
        assertTrue(fixture.runUntil { loadingError(activity) == expected })
    }

    @Test
    fun unreachableServerShowsConnectionFailed() {
        // The server is started only to get a URL and closed at once, so nothing answers there.
        val closedServer = signageserver.SignageServer(temporaryFolder.newFolder()).start()
        val url = closedServer.url
        closedServer.close()
        val activity = fixture.start("7", url)
        val expected = activity.getString(R.string.loading_error_connection_failed)
        assertTrue(fixture.runUntil(30_000) { loadingError(activity) == expected })
    }

    @Test
    fun downloadWithWrongMd5IsRejected() {
        val good = fixture.image("red.png", Fixture.RED)
        // Only blue.png gets the wrong digest, so only its download fails the check.
        val bad = fixture.image("blue.png", Fixture.BLUE).replace(Regex("md5=\"[0-9a-f]+\""), "md5=\"0123456789abcdef0123456789abcdef\"")
        fixture.sequence("7", 1, listOf(good, bad), listOf("red.png", "blue.png"))
        val activity = fixture.start("7")

        val expected = activity.getString(R.string.loading_error_cannot_load_content)
        assertTrue(fixture.runUntil { loadingError(activity) == expected })
        // The log reaches its buffer through the main looper.
        assertTrue(fixture.runUntil { fixture.logged("Download of 'blue.png' failed: MD5 mismatch") })
        assertFalse(contentFile("blue.png").exists())
        assertFalse(fixture.player.playerContent.complete)
    }

    @Test
    fun expressStatusIsPostedAtStart() {
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        // A solid screen is captured three times, 3 s apart, before the status goes out.
        assertTrue(fixture.runUntil(20_000) { fixture.received("update-actions-7").isNotEmpty() })
        val status = fixture.received("update-actions-7").first().readText()
        assertTrue(status.contains("<express_status") && status.contains("sequence_serial=\"1\""))
    }

    @Test
    fun setupAndServerUrlSwitchTheSourceOfTheContent() {
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.sequence("8", 2, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 1 })

        fixture.player.setup("8")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 2 })
        assertEquals("8", Preferences.getInstance(fixture.app).playerId)

        // The second Fixture brings a second server; use closes it at the end, and since it starts
        // no activity only that server is closed.
        Fixture(temporaryFolder.newFolder()).use { other ->
            other.sequence("8", 5, listOf(other.image("blue.png", Fixture.BLUE)), listOf("blue.png"))
            // The stored id is already 8, so changing only the URL fetches sequence 8 with serial
            // 5 from the other server.
            fixture.player.setServerUrl(other.server.url)
            assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 5 })
            assertEquals(other.server.url, Preferences.getInstance(fixture.app).serverUrl)
            assertTrue(fixture.runUntil { fixture.logged("Playing 'blue.png'") })
        }
    }

    @Test
    fun mediaWithoutRotationTurnsWithTheLayoutAsUnrotatedMediaDoes() {
        for (layout in listOf(LayoutRotation.CW_90, LayoutRotation.CW_180, LayoutRotation.CW_270)) {
            assertEquals(combine(layout, MediaRotation.CW_0), combine(layout, null))
        }
    }

    @Test
    fun groupsWhoseWeightsAreAllZeroStillStepBack() {
        // Both weights are zero, yet next and prev each still give index 0.
        val ordering = TimesMoreOrdering(listOf(0, 0))
        assertEquals(0, ordering.next())
        assertEquals(0, ordering.prev())
    }

    @Test
    fun videoPlaysToItsEndThenTheNextItemAndItPlaysAgainOnceQueued() {
        // The clip is read from the examples folder, relative to the test's working directory.
        val clip = fixture.file("clip.mp4", File("examples/video/files/clip.mp4").readBytes())
        // Turned a quarter, the clip plays through the rotating media source.
        fixture.sequence("7", 1, listOf(clip, fixture.image("red.png", Fixture.RED)),
                         listOf(videoItem(1, "clip.mp4", """rotation="CW_90""""), fixture.item(2, "red.png", 1000)))
        fixture.start("7")

        val played = playUntil(4)
        assertEquals(listOf(1, 2, 1, 2), played.map { it.first })
        // The clip is 2 s long: it plays for its length the first time and, queued during the
        // image, the second time too.
        for ((_, millis) in played.filter { it.first == 1 }) assertTrue("$millis ms", millis in 1500..4000)
        assertFalse(fixture.logged("Media playback failed"))
        assertFalse(fixture.uncaughtExceptionLogged())
    }

    @Test
    fun brokenVideoIsReportedAndSkippedAlsoWhenItFailsWhileQueued() {
        // A fixed seed gives the same 3000 bytes on each run.
        val broken = fixture.file("broken.mp4", Random(7).nextBytes(3000))
        fixture.sequence("7", 1, listOf(broken, fixture.image("red.png", Fixture.RED)),
                         listOf(videoItem(1, "broken.mp4"), fixture.item(2, "red.png", 1000)))
        fixture.start("7")

        // It fails while playing the first time, and while queued during the image the second.
        assertTrue(fixture.runUntil(30_000) { fixture.loggedTimes("Playing 'red.png'") == 3 })
        // One broken.mp4 start before each red start shows each failure moves on to the next item.
        assertEquals(3, fixture.loggedTimes("Playing 'broken.mp4'"))
        assertTrue(fixture.loggedTimes("Media playback failed") >= 2)
        assertFalse(fixture.uncaughtExceptionLogged())
    }
}
