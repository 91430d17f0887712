package com.melnetix.androidplayer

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
class VideoTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
    }

    @After
    fun tearDown() = fixture.close()

    private fun videoItem(number: Int, name: String) = """<item><id type="video" number="$number"/>
        <source type="file" filename="$name"/><schedule startDate="2020-01-01T00:00" endDate="2100-01-01T00:00"/></item>"""

    /**
     * Whether the app's uncaught exception handler logged an exception of the main thread.
     */
    private fun uncaughtExceptionLogged() = fixture.logged("[${Thread.currentThread().name}]")

    /**
     * Runs the player until the items have started the given number of times, and gives each
     * item's number with the milliseconds it played for.
     */
    private fun playUntil(starts: Int): List<Pair<Int, Long>> {
        val played = mutableListOf<Pair<Int, Long>>()
        var started = System.nanoTime()
        assertTrue(fixture.runUntil(30_000) {
            fixture.player.channelPlayer.playingMedia?.id?.number?.let {
                if (played.lastOrNull()?.first != it) {
                    played.lastOrNull()?.let { (number, _) -> played[played.size - 1] = number to (System.nanoTime() - started) / 1_000_000 }
                    played += it to 0L
                    started = System.nanoTime()
                }
            }
            played.size > starts
        })
        return played.take(starts)
    }

    @Test
    fun videoPlaysToItsEndThenTheNextItemAndItPlaysAgainOnceQueued() {
        val clip = fixture.file("clip.mp4", File("examples/video/files/clip.mp4").readBytes())
        fixture.sequence("7", 1, listOf(clip, fixture.image("red.png", Fixture.RED)),
                         listOf(videoItem(1, "clip.mp4"), fixture.item(2, "red.png", 1000)))
        fixture.start("7")

        val played = playUntil(4)
        assertEquals(listOf(1, 2, 1, 2), played.map { it.first })
        // The clip is 2 s long: it plays for its length the first time and, queued during the
        // image, the second time too.
        for ((_, millis) in played.filter { it.first == 1 }) assertTrue("$millis ms", millis in 1500..4000)
        assertFalse(fixture.logged("Media playback failed"))
        assertFalse(uncaughtExceptionLogged())
    }

    @Test
    fun brokenVideoIsReportedAndSkippedAlsoWhenItFailsWhileQueued() {
        val broken = fixture.file("broken.mp4", Random(7).nextBytes(3000))
        fixture.sequence("7", 1, listOf(broken, fixture.image("red.png", Fixture.RED)),
                         listOf(videoItem(1, "broken.mp4"), fixture.item(2, "red.png", 1000)))
        fixture.start("7")

        // It fails while playing the first time, and while queued during the image the second.
        assertTrue(fixture.runUntil(30_000) { fixture.loggedTimes("Playing 'red.png'") == 3 })
        assertEquals(3, fixture.loggedTimes("Playing 'broken.mp4'"))
        assertTrue(fixture.loggedTimes("Media playback failed") >= 2)
        assertFalse(uncaughtExceptionLogged())
    }
}
